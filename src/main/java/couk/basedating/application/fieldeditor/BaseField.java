/*
 * Holds the shared metadata of one profile-editor field (display name, group id, field key, type)
 * and a generic value; its setters return this for chaining. Subclasses override getValue,
 * getStringValue and getCodeValue, so the empty-string defaults here apply only where a subclass
 * does not.
 */
package couk.basedating.application.fieldeditor;

public class BaseField {

    private String name;
    private String gid;
    private String field;
    private String type;
    private Object value;

    public String getName() {
        return name;
    }

    public BaseField setName(String name) {
        this.name = name;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public BaseField setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getField() {
        return field;
    }

    public BaseField setField(String field) {
        this.field = field;
        return this;
    }

    public String getType() {
        return type;
    }

    public BaseField setType(String type) {
        this.type = type;
        return this;
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * Subclass setValue methods take narrower parameter types, so they overload this one rather
     * than override it; calling setValue on a BaseField-typed reference stores into this field and
     * not into the subclass's.
     */
    public BaseField setValue(Object value) {
        this.value = value;
        return this;
    }

    public Object getCodeValue() {
        return "";
    }

    public String getStringValue() {
        return "";
    }

}

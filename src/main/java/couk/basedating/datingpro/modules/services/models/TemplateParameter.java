/*
 * One named template parameter with an optional value and a type tag. By default the gid and name
 * are empty text, the value is null and the type is Integer, so a parameter built without setters
 * still has non-null text fields.
 */
package couk.basedating.datingpro.modules.services.models;

public class TemplateParameter {
	
	private String gid;
	private String name;
	/**
	 * Raw value taken from the service's admin data; null when the service has no entry for this
	 * gid.
	 */
	private Object value;
	private Type type;
	
	public TemplateParameter() {
		this.gid = "";
		this.name = "";
		this.value = null;
		this.type = Type.Integer;
	}

	public String getGid() {
		return gid;
	}

	public TemplateParameter setGid(String gid) {
		this.gid = gid;
		return this;
	}

	public String getName() {
		return name;
	}

	public TemplateParameter setName(String name) {
		this.name = name;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public TemplateParameter setValue(Object value) {
		this.value = value;
		return this;
	}

	public Type getType() {
		return type;
	}

	public TemplateParameter setType(Type type) {
		this.type = type;
		return this;
	}

	public enum Type {
		Integer,
		String
	}

}

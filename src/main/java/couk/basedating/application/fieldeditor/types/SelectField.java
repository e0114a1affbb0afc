/*
 * Single-choice field that stores the chosen label as value, along with its numeric code and the
 * option map.
 */
package couk.basedating.application.fieldeditor.types;

import couk.basedating.application.fieldeditor.BaseField;

import java.util.Map;

public class SelectField extends BaseField {
    private String value;
    private Map<String, String> options;
    private int code;

    public String getValue() {
        return this.value;
    }

    public SelectField setValue(String value) {
        this.value = value;
        return this;
    }

    public int getCode() {
        return this.code;
    }

    public SelectField setCode(int code) {
        this.code = code;
        return this;
    }

    public Map<String, String> getOptions() {
        return this.options;
    }

    public SelectField setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    /**
     * Display text is the label, while the code value is the int code boxed to Integer, so callers
     * sending the selection get the code and not the label.
     */
    public Object getCodeValue() {
        return this.code;
    }
}

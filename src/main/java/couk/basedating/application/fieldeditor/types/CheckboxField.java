/*
 * Checkbox field whose value is a Boolean; its display text is "Yes" or "No", and its code value
 * is the Boolean itself.
 */
package couk.basedating.application.fieldeditor.types;

import couk.basedating.application.fieldeditor.BaseField;

public class CheckboxField extends BaseField {

    private Boolean value;

    public Boolean getValue() {
        return this.value;
    }

    public CheckboxField setValue(Boolean value) {
        this.value = value;
        return this;
    }

    public String getStringValue() {
        return this.value ? "Yes" : "No";
    }

    public Object getCodeValue() {
        return this.value;
    }
}

/*
 * Plain text field whose String value serves as both the display text and the code value.
 */
package couk.basedating.application.fieldeditor.types;

import couk.basedating.application.fieldeditor.BaseField;

public class TextField extends BaseField {
    private String value;

    public String getValue() {
        return this.value;
    }

    public TextField setValue(String value) {
        this.value = value;
        return this;
    }

    public String getStringValue() {
        return this.value;
    }

    public Object getCodeValue() {
        return this.value;
    }
}

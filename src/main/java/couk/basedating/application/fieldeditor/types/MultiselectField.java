/*
 * Multi-choice field that holds two views of the selection: a map of selected labels, and an array
 * of selected option codes as strings. It also keeps a single int code and the option map.
 * FieldFabric fills the codes from numeric lists and the label map from value.
 */
package couk.basedating.application.fieldeditor.types;

import android.text.TextUtils;

import couk.basedating.application.fieldeditor.BaseField;

import java.util.Map;

public class MultiselectField extends BaseField {

    private Map<String, String> options;
    private Map<Integer, String> value;
    private int code;
    private String[] valuesCode;

    public Map<Integer, String> getValue() {
        return this.value;
    }

    public MultiselectField setValue(Map<Integer, String> value) {
        this.value = value;
        return this;
    }

    public int getCode() {
        return this.code;
    }

    public MultiselectField setCode(int code) {
        this.code = code;
        return this;
    }

    public String[] getValuesCode() {
        return this.valuesCode;
    }

    /**
     * Truncates each Double to the text of its int, e.g. 4.0 becomes "4"; the output array has the
     * same length as the input.
     */
    public MultiselectField setValuesCode(Double[] values) {
        String[] cV = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            cV[i] = String.valueOf(values[i].intValue());
        }

        this.valuesCode = cV;

        return this;
    }

    public MultiselectField setValuesCode(String[] values) {
        this.valuesCode = values;
        return this;
    }

    public Map<String, String> getOptions() {
        return this.options;
    }

    public MultiselectField setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    /**
     * Prefers the label map joined with ", "; without it, falls back to the joined codes, and then
     * to "..." when the code array is empty.
     */
    public String getStringValue() {
        if (this.value != null) {
            return TextUtils.join(", ", this.value.values());
        } else if (this.valuesCode.length > 0) {
            return TextUtils.join(", ", this.valuesCode);
        } else {
            return "...";
        }
    }

    public Object getCodeValue() {
        return this.valuesCode;
    }

}

/*
 * Builds a typed field object from one map of server field data that has been parsed into nested
 * maps. It picks the subclass by reflection from field_type and fills the subclass's own value,
 * code and options from the keys that type uses. It then sets the shared type, name, gid and field
 * key. Section.load calls it once for each entry of a section's fields map and skips any field for
 * which it throws.
 */
package couk.basedating.application.fieldeditor;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;

import couk.basedating.application.Base;
import couk.basedating.application.fieldeditor.types.CheckboxField;
import couk.basedating.application.fieldeditor.types.MultiselectField;
import couk.basedating.application.fieldeditor.types.SelectField;
import couk.basedating.application.fieldeditor.types.TextField;
import couk.basedating.application.fieldeditor.types.TextareaField;
import couk.basedating.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class FieldFabric {

    /**
     * Reflection failures are reported and rethrown as a bare Exception that carries only the
     * message. A missing field_type becomes the string "null", which gives class NullField and so
     * a ClassNotFoundException. An empty field_type makes charAt(0) throw
     * StringIndexOutOfBoundsException, which these catches do not handle.
     */
    public static BaseField loadField(Map<String, Object> fieldData) throws Exception {

        BaseField field;
        String fieldType = String.valueOf(fieldData.get("field_type"));
        String className;

        try {
            // Field class name is derived from the field type, e.g. "select" -> "SelectField"
            className = (Character.toString(fieldType.charAt(0))).toUpperCase() + fieldType.substring(1) + "Field";

            Log.d("DATINGAPP", "class: " + className);

            Class genericClass = Class.forName("couk.basedating.application.fieldeditor.types." + className);
            // The class needs a public no-argument constructor in the types package, and the cast
            // fails if it does not extend BaseField.
            field = (BaseField) genericClass.newInstance();

        } catch (InstantiationException error) {
            Base.reportCrash(error);
            throw new Exception(error.getMessage());
        } catch (IllegalAccessException error) {
            Base.reportCrash(error);
            throw new Exception(error.getMessage());

        } catch (ClassNotFoundException error) {
            Base.reportCrash(error);
            throw new Exception(error.getMessage());
        }

        // Each case casts to the subclass so that its typed setValue overload runs; a type that
        // has a class but no case here is returned with no value set.
        switch (fieldType) {
            case "textarea":
                if (fieldData.containsKey("value")) {
                    ((TextareaField) (field)).setValue(Utils.toString(fieldData.get("value")));
                } else {
                    ((TextareaField) (field)).setValue("");
                }
                break;
            case "text":
                ((TextField) (field)).setValue(fieldData.containsKey("value") ? String.valueOf(fieldData.get("value")) : "");
                break;
            case "select":
                ((SelectField) (field)).setValue(fieldData.containsKey("value") ? String.valueOf(fieldData.get("value")) : "");
                // The numeric code prefers value_int and falls back to parsing value itself.
                if (fieldData.containsKey("value_int")) {
                    ((SelectField) (field)).setCode(Utils.toInt(fieldData.get("value_int")));
                } else {
                    ((SelectField) (field)).setCode(Utils.toInt(fieldData.get("value")));
                }

                if (fieldData.containsKey("options")) {
                    // Options sit one level down, under options.option, as a string-to-string map.
                    Map<String, String> options = (Map<String, String>) ((Map<String, Object>) fieldData.get("options")).get("option");
                    for (Map.Entry<String, String> o : options.entrySet()) {
                    }
                    ((SelectField) (field)).setOptions(options);
                } else {
                    ((SelectField) (field)).setOptions(new LinkedTreeMap<String, String>());
                }

                break;
            case "multiselect":
                // Gson reads JSON numbers as Double, so codes arrive as, for example, [3.0, 7.0]
                // and are stored as ["3", "7"].
                if (fieldData.containsKey("value_array")) {
                    ((MultiselectField) (field)).setValuesCode(((ArrayList<Double>) fieldData.get("value_array")).toArray(new Double[0]));
                } else {
                    ((MultiselectField) (field)).setValuesCode(new String[0]);
                }

                // A list in value replaces the codes taken from value_array; otherwise value is
                // treated as the map of selected labels. value must be present here, because
                // getClass is called on it.
                if (fieldData.get("value").getClass().equals(ArrayList.class)) {
                    ((MultiselectField) (field)).setValuesCode(((ArrayList<Double>) fieldData.get("value")).toArray(new Double[0]));
                } else {
                    ((MultiselectField) (field)).setValue((Map<Integer, String>) fieldData.get("value"));
                }

                // value_dec is parsed through Double, so "12" and "12.0" both give 12; the code
                // defaults to 0.
                if (fieldData.containsKey("value_dec")) {
                    ((MultiselectField) (field)).setCode((Double.valueOf(Double.parseDouble(String.valueOf(fieldData.get("value_dec")))).intValue()));
                } else {
                    ((MultiselectField) (field)).setCode(0);
                }

                if (fieldData.containsKey("options")) {
                    ((MultiselectField) (field)).setOptions(
                            (Map<String, String>) (
                                    (Map<String, Object>) fieldData.get("options")
                            ).get("option")
                    );
                } else {
                    ((MultiselectField) (field)).setOptions(new LinkedTreeMap<String, String>());
                }

                break;
            // The box is checked only when value parses to exactly 1: "1.0" gives true, while "0"
            // or "2" give false, and a non-numeric value throws NumberFormatException.
            case "checkbox":
                ((CheckboxField) (field)).setValue((
                        Double.valueOf(Double.parseDouble(String.valueOf(fieldData.get("value")))).intValue()
                ) == 1);
                break;
        }
        // Shared metadata is set after the switch, and only for keys that are present, so absent
        // ones stay null.
        field.setType(fieldType);

        if (fieldData.containsKey("name")) {
            field.setName(String.valueOf(fieldData.get("name")));
        }

        if (fieldData.containsKey("gid")) {
            field.setGid(String.valueOf(fieldData.get("gid")));
        }

        if (fieldData.containsKey("field_name")) {
            field.setField(String.valueOf(fieldData.get("field_name")));
        }

        return field;
    }
}

/*
 * Models one editor section and fills itself from a server map through load. load parses the
 * scalar keys and turns each entry of the fields map into a BaseField through FieldFabric. Numbers
 * arrive as Doubles or strings, so they are parsed through Double before being truncated to int.
 */
package couk.basedating.application.fieldeditor;

import com.google.gson.internal.LinkedTreeMap;

import couk.basedating.application.Base;

import java.util.ArrayList;
import java.util.Map;

public class Section {

    private int id = 0;
    private String gid = "";
    private String name = "";
    private String editorType = "";
    private int sorter = 0;
    private BaseField[] fields = new BaseField[]{};

    public int getId() {
        return id;
    }

    public Section setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return this.gid;
    }

    public Section setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Section setName(String name) {
        this.name = name;
        return this;
    }

    public String getEditorType() {
        return editorType;
    }

    public Section setEditorType(String editorType) {
        this.editorType = editorType;
        return this;
    }

    public int getSorter() {
        return sorter;
    }

    public Section setSorter(int sorter) {
        this.sorter = sorter;
        return this;
    }

    public BaseField[] getFields() {
        return this.fields;
    }

    public Section setFields(BaseField[] fields) {
        this.fields = fields;
        return this;
    }

    /**
     * Only keys that are present overwrite the current values, so a reused Section keeps its
     * earlier data for absent keys; returns this for chaining.
     */
    public Section load(Map<String, Object> section) throws Exception {

        if (section.containsKey("id")) {
            // Parsing through Double accepts both "5" and "5.0", and both give 5.
            this.setId(Double.valueOf(Double.parseDouble(String.valueOf(section.get("id")))).intValue());
        }

        if (section.containsKey("gid")) {
            this.setGid(String.valueOf(section.get("gid")));
        }

        if (section.containsKey("name")) {
            this.setName(String.valueOf(section.get("name")));
        }

        if (section.containsKey("gid")) {
            this.setGid(String.valueOf(section.get("gid")));
        }

        if (section.containsKey("editor_type_gid")) {
            this.setEditorType(String.valueOf(section.get("editor_type_gid")));
        }

        if (section.containsKey("sorter")) {
            this.setSorter(Double.valueOf(Double.parseDouble(String.valueOf(section.get("sorter")))).intValue());
        }

        if (section.containsKey("fields")) {
            Map<String, Object> fieldsM;
            try {
                // A non-map value fails this cast; it is reported and ends up as an empty map,
                // which leaves the section with no fields.
                fieldsM = (Map<String, Object>) section.get("fields");
            } catch (Exception e) {
                Base.reportCrash((e));
                fieldsM = null;
            }

            if (fieldsM == null) {
                fieldsM = new LinkedTreeMap<>();
            }

            ArrayList<BaseField> fList = new ArrayList<>();

            // Keys of the fields map are ignored and fields follow the map's iteration order. A
            // field that fails to load is reported and left out, so the array can be shorter than
            // the map.
            for (Map.Entry<String, Object> f : fieldsM.entrySet()) {
                try {
                    fList.add(FieldFabric.loadField((Map<String, Object>) f.getValue()));
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
            }
            this.setFields(fList.toArray(new BaseField[]{}));
        }

        return this;
    }

}

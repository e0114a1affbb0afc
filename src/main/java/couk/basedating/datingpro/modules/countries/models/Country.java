/*
 * Plain country record whose code and name are copied from an item map by load, which returns the
 * same object so calls can chain.
 */
package couk.basedating.datingpro.modules.countries.models;

import java.util.Map;

/**
 * Country record filled from one API item map.
 */
public class Country {
    private String code;
    private String name;

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public Country load(Map<String, Object> values) {
        // An absent key leaves the field as it was; a key present with a null value becomes the
        // string "null".
        if (values.containsKey("code")) {
            this.code = String.valueOf(values.get("code"));
        }
        if (values.containsKey("name")) {
            this.name = String.valueOf(values.get("name"));
        }
        return this;
    }
}

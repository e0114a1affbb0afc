/*
 * Holds one region record; load reads the id, code and name keys from a response map, and the
 * setters return the object for chaining.
 */
package couk.basedating.datingpro.modules.countries.models;

import java.util.Map;

public class Region {
    private int id;
    private String code;
    private String name;
    private String countryCode;
    private int priority;
    private int sorted;
    /**
     * Explicit no-argument constructor; all fields start at Java defaults until load or the
     * setters run.
     */
    public Region() {
    }

    public int getId() {
        return this.id;
    }

    public Region setId(int id) {
        this.id = id;
        return this;
    }

    public String getCode() {
        return this.code;
    }

    public Region setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public Region setName(String name) {
        this.name = name;
        return this;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public Region setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public int getPriority() {
        return this.priority;
    }

    public Region setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getSorted() {
        return this.sorted;
    }

    public Region setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }

    /**
     * Reads only the id, code and name keys. countryCode, priority and sorted are changed only
     * through their setters. The id goes through Double.parseDouble and a cast, so "12.0" gives
     * 12, and a value that does not parse throws before code and name are read.
     */
    public Region load(Map<String, Object> values) {
        if (values.containsKey("id")) {
            this.setId((int)Double.parseDouble(String.valueOf(values.get("id"))));
        }
        if (values.containsKey("code")) {
            this.setCode(String.valueOf(values.get("code")));
        }
        if (values.containsKey("name")) {
            this.setName(String.valueOf(values.get("name")));
        }
        return this;
    }
}

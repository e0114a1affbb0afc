/*
 * Holds one city record; load copies fields from a response map, and the setters return the object
 * so calls can be chained.
 */
package couk.basedating.datingpro.modules.countries.models;

import java.util.Map;

/**
 * Setters return this, so new City().load(map) and chained setter calls each work as one
 * expression.
 */
public class City {
    private int id;
    private String code;
    private String name;
    private String countryCode;
    private String regionCode;
    private int regionId;
    private float latitude;
    private float longitude;
    private int priority;
    private int sorted;

    public int getId() {
        return this.id;
    }

    public City setId(int id) {
        this.id = id;
        return this;
    }

    public String getCode() {
        return this.code;
    }

    public City setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public City setName(String name) {
        this.name = name;
        return this;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public City setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public String getRegionCode() {
        return this.regionCode;
    }

    public City setRegionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    public int getRegionId() {
        return this.regionId;
    }

    public City setRegionId(int regionId) {
        this.regionId = regionId;
        return this;
    }

    public float getLatitude() {
        return this.latitude;
    }

    public City setLatitude(float latitude) {
        this.latitude = latitude;
        return this;
    }

    public float getLongitude() {
        return this.longitude;
    }

    public City setLongitude(float longitude) {
        this.longitude = longitude;
        return this;
    }

    public int getPriority() {
        return this.priority;
    }

    public City setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getSorted() {
        return this.sorted;
    }

    public City setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }

    /**
     * Fills only the fields whose key is present; absent keys leave the current values, which are
     * Java defaults on a new City. Integer fields go through Double.parseDouble and a cast, so
     * "7.0" gives 7 and "3.9" gives 3. A value that does not parse throws out of this method,
     * after the earlier fields have been set; CountriesApiClient catches that and skips the city.
     */
    public City load(Map<String, Object> values) {
        if (values.containsKey("id")) {
            this.setId((int) Double.parseDouble(String.valueOf(values.get("id"))));
        }
        if (values.containsKey("code")) {
            // String.valueOf turns a number into its decimal text and a null value into the text
            // "null".
            this.setCode(String.valueOf(values.get("code")));
        }
        if (values.containsKey("name")) {
            this.setName(String.valueOf(values.get("name")));
        }
        if (values.containsKey("country_code")) {
            this.setCountryCode(String.valueOf(values.get("country_code")));
        }
        if (values.containsKey("region_code")) {
            this.setRegionCode(String.valueOf(values.get("region_code")));
        }
        if (values.containsKey("id_region")) {
            this.setRegionId((int) Double.parseDouble(String.valueOf(values.get("id_region"))));
        }
        if (values.containsKey("latitude")) {
            // Coordinates are parsed straight to float, so a value such as "51.5074" keeps its
            // fraction.
            this.setLatitude(Float.parseFloat(String.valueOf(values.get("latitude"))));
        }
        if (values.containsKey("longitude")) {
            this.setLongitude(Float.parseFloat(String.valueOf(values.get("longitude"))));
        }
        if (values.containsKey("priority")) {
            this.setPriority((int) Double.parseDouble(String.valueOf(values.get("priority"))));
        }
        if (values.containsKey("sorted")) {
            this.setSorted((int) Double.parseDouble(String.valueOf(values.get("sorted"))));
        }
        return this;
    }
}

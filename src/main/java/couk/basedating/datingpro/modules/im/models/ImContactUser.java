/*
 * Holds the display data of a contact's user. fromApiResponse fills every field except thumbs from
 * a response map, and the setters return this for chaining.
 */
package couk.basedating.datingpro.modules.im.models;

import java.util.ArrayList;
import java.util.Map;

public class ImContactUser {

    private int id;
    private String outputName;
    private int age;
    private String location;
    private ArrayList thumbs;
    private String link;

    public int getId() {
        return id;
    }

    public ImContactUser setId(int id) {
        this.id = id;
        return this;
    }

    public String getOutputName() {
        return outputName;
    }

    public ImContactUser setOutputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public int getAge() {
        return age;
    }

    public ImContactUser setAge(int age) {
        this.age = age;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public ImContactUser setLocation(String location) {
        this.location = location;
        return this;
    }

    public ArrayList getThumbs() {
        return thumbs;
    }

    public ImContactUser setThumbs(ArrayList thumbs) {
        this.thumbs = thumbs;
        return this;
    }

    public String getLink() {
        return link;
    }

    public ImContactUser setLink(String link) {
        this.link = link;
        return this;
    }

    public ImContactUser fromApiResponse(Map map) {
        // The value must be a Double, so 27.0 gives 27. An Integer or String value throws
        // ClassCastException, and a missing key throws NullPointerException on unboxing; age
        // follows the same rule.
        setId(
            Double.valueOf((Double) map.get("id")).intValue()
        );
        // A missing output_name, location or link value throws NullPointerException from toString,
        // so all three keys are required.
        setOutputName(
            map.get("output_name").toString()
        );
        setAge(
            Double.valueOf((Double) map.get("age")).intValue()
        );
        setLocation(
            map.get("location").toString()
        );
        setLink(
            map.get("link").toString()
        );

        return this;
    }
}

package couk.basedating.datingpro.modules.spam.models;

/**
 * One spam reason of the server's option list: its id (the option key) and its name.
 */
public class Reason {

    private int id;
    private String name;

    public Reason load(String key, String value) {
        id = Integer.parseInt(key);
        name = value;
        return this;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

package couk.basedating.datingpro.modules.users.models;

/**
 * Class wrapper for user types
 */
public class UserType {

    /**
     * GUID Code of UserType
     */
    public String guid = "";
    /**
     * Name of UserType
     */
    public String name = "";

    /*
     * Constructor
     */
    public UserType() {
    }

    /**
     * Constructor
     *
     * @param guid
     * @param name
     */
    public UserType(String guid, String name) {
        // Arguments are stored as passed, null included. Only the no-argument constructor
        // guarantees empty strings.
        this.guid = guid;
        this.name = name;
    }

    /**
     * Get code
     *
     * @return String
     */
    public String getCode() {
        // The code is held in guid; there is no separate code field.
        return this.guid;
    }

    /**
     * Get name
     *
     * @return String
     */
    public String getName() {
        return this.name;
    }
}

/*
 * Singleton that builds the user-type options from the stored properties and tells observers when
 * Settings saves or clears those properties.
 */
package couk.basedating.application.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class UserTypes extends Observable {
    private static UserTypes instance;

    public static synchronized UserTypes getInstance() {
        if (instance == null) {
            instance = new UserTypes();
        }
        return instance;
    }

    public Map<String, String> get() {
        Map<String, String> userTypesSelect = new HashMap<>();

        Map<String, Object> properties = Settings.getInstance().getProperties();
        if (properties == null) {
            return userTypesSelect;
        }
        // Expects properties.userTypes.option to be a map; missing properties give an empty
        // result, and each option value is converted with String.valueOf.
        Map<String, Object> mapProps = (Map<String, Object>) properties.get("userTypes");
        Map<String, Object> userTypes = (Map<String, Object>) mapProps.get("option");

        for (Map.Entry<String, Object> entry : userTypes.entrySet()) {
            userTypesSelect.put(entry.getKey(), String.valueOf(entry.getValue()));
        }

        return userTypesSelect;
    }

    /**
     * setChanged must come first, or notifyObservers sends nothing.
     */
    public void update() {
        setChanged();
        notifyObservers();
    }
}

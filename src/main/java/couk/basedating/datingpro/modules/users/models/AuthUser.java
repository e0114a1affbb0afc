/*
 * Keeps one process-wide signed-in user, created lazily and filled from stored settings by load().
 * Its activity flag is read from and written to the stored user data map, not the inherited field.
 */
package couk.basedating.datingpro.modules.users.models;

import android.util.Log;

import couk.basedating.application.models.Settings;

import java.util.Map;

/**
 * Current Authorized user
 */
public class AuthUser extends User {

    /**
     * Instance
     */
    private static AuthUser sInstance;

    /**
     * Get singleton instance
     * @return AuthUser
     */
    public static synchronized AuthUser getInstance() {
        if (sInstance == null) {
            sInstance = new AuthUser();
            // sInstance is assigned before load() so that the nested AuthUser.getInstance() call
            // inside load(Map) returns this object instead of building another.
            sInstance.load();
        }

        return sInstance;
    }

    @Override
    public boolean getActivity() {
        // A missing "activity" entry counts as active; only the string "0" gives false.
        Map<String, Object> userData = Settings.getInstance().getUserData();
        String act = (String) userData.get("activity");
        Log.d("Activity", "Get activity = " + act);

        // if 0 then not in activity, otherwise active
        return act == null || !act.equals("0");
    }


    @Override
    public User setActivity(boolean activity) {
        Map<String, Object> userData = Settings.getInstance().getUserData();

        // Writes only when the key already exists; otherwise nothing is stored and the object is
        // returned unchanged.
        if (userData != null && userData.containsKey("activity")) {
            if (activity) {
                userData.remove("activity");
                userData.put("activity", "1");
                Settings.getInstance().saveUserData(userData);
            } else {
                userData.remove("activity");
                userData.put("activity", "0");
                Settings.getInstance().saveUserData(userData);
            }
            Log.d("Activity", "User settings = " + userData);
        }

        return this;
    }

}

/*
 * Persists app settings as JSON strings in SharedPreferences and lets observers follow user name
 * and logo changes. save takes a settings map and, for each known key present, calls a matching
 * saveXxx or clearXxx method by reflection. These either delegate to the language singletons or
 * write JSON through the private set and clear helpers; the property ones also notify UserTypes.
 * Reads go through get, which re-parses stored JSON on each call, or getString for plain values.
 * The two-argument get needs a Context supplied earlier through getInstance(Context), since it
 * opens preferences through that static field.
 */
package couk.basedating.application.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import couk.basedating.application.Base;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class Settings extends Observable {
    private static final String SHARED_KEY = "settings";
    /**
     * Set only by getInstance(Context); the two-argument get dereferences it.
     */
    private static Context context;

    private static Settings instance;
    /**
     * Static, so the last downloaded logo can be read without the instance; written on the main
     * thread by DownloadLogoTask.
     */
    public static Bitmap mUserLogoBitmap;
    public static String mUserLogoUrl;
    private int AGE_MIN_DEFAULT = 18;
    private int AGE_MAX_DEFAULT = 80;
    public String userName = "";
    private SharedPreferences sharedPreferences;

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public static Settings getInstance(Context cxt) {
        Settings.context = cxt;
        return Settings.getInstance();
    }

    public void save(Map<String, Object> settings) {
        Gson gson = new Gson();
        // Only keys listed in Key.getAll are dispatched; other entries in the map, such as
        // registrationId, are ignored here.
        for (String key : Key.getAll()) {
            String[] words = key.split("_");
            String keyName = "";
            for (String k : words) {
                // Each pass overwrites keyName, so it ends as the last underscore-separated word
                // with its first letter upper-cased: "userData" has no underscore and gives
                // "UserData", and "l" gives "L".
                keyName = Character.toString(k.charAt(0)).toUpperCase() + k.substring(1);
            }

            // Dispatch to the matching clearXxx / saveXxx method by reflection
            if (settings.containsKey(key)) {
                // A value whose string form is "false", whether a Boolean or a String, selects
                // clearXxx with no arguments. Anything else goes to saveXxx, which
                // getDeclaredMethod matches by its erased Map parameter.
                if (String.valueOf(settings.get(key)).equals("false")) {
                    try {
                        Settings.class.getDeclaredMethod("clear" + keyName).invoke(Settings.getInstance());
                    } catch (NoSuchMethodException e) {
                        // A key with no matching clear or save method is reported, and the loop
                        // carries on with the next key.
                        Base.reportCrash(e);
                    } catch (IllegalAccessException e) {
                        Base.reportCrash(e);
                    } catch (InvocationTargetException e) {
                        Base.reportCrash(e);
                    }
                } else {
                    try {
                        // invoke passes the raw value, so a value that is not a Map makes the call
                        // throw IllegalArgumentException, which these catches do not cover.
                        Settings.class.getDeclaredMethod("save" + keyName, Map.class).invoke(Settings.getInstance(), settings.get(key));
                    } catch (NoSuchMethodException e) {
                        Base.reportCrash(e);
                    } catch (IllegalAccessException e) {
                        Base.reportCrash(e);
                    } catch (InvocationTargetException e) {
                        Base.reportCrash(e);
                    }
                }
            }
        }
    }

    public void saveL(Map<String, String> l) {
        LanguagePages languagePages = LanguagePages.getInstance();
        languagePages.set(l);
    }

    public void clearL() {
        LanguagePages.getInstance().clear();
    }

    public Map<String, String> getL() {
        return LanguagePages.getInstance().get();
    }

    public void saveLanguage(Map<String, String> language) {
        Language languageObj = Language.getInstance();
        languageObj.set(language);
    }

    public Map<String, String> getLanguage() {
        return Language.getInstance().get();
    }

    public void saveLanguages(Map<String, Object> languages) {
        Languages lang = Languages.getInstance();
        lang.set(languages);
    }

    public void clearLanguages() {
        Languages.getInstance().clear();
    }

    public Map<String, Object> getLanguages() {
        return Languages.getInstance().get();
    }

    public void saveModules(Map<String, Object> modules) {
        this.set(Key.MODULES, modules);
    }

    /**
     * Takes and ignores a map; save looks up clearModules with no parameters, which resolves to
     * the overload below.
     */
    public void clearModules(Map<String, Object> modules) {
        this.clear(Key.MODULES);
    }

    public void clearModules() {
        this.clear(Key.MODULES);
    }

    public Map<String, Object> getModules() {
        return this.get(Key.MODULES);
    }

    public void saveProperties(Map<String, Object> properties) {
        this.set(Key.PROPERTIES, properties);
        // Observers of UserTypes are notified after the new properties are written, so they
        // re-read the option list through UserTypes.get.
        UserTypes.getInstance().update();
    }

    public void clearProperties() {
        this.clear(Key.PROPERTIES);
        UserTypes.getInstance().update();
    }

    public Map<String, Object> getProperties() {
        return this.get(Key.PROPERTIES);
    }

    public void saveUserData(Map<String, Object> userData) {
        this.set(Key.USER_DATA, userData);
    }

    public void clearUserData() {
        this.clear(Key.USER_DATA);
    }

    public Map<String, Object> getUserData() {
        return this.get(Key.USER_DATA);
    }

    public void saveFcmRegToken(String regToken) {
        this.set(Key.FCMTOKEN, regToken);
    }

    public String getFcmRegToken() {
        return this.getString(Key.FCMTOKEN);
    }

    public void savePushNotification(String flag) {
        this.set(Key.PUSH_NOTIFICATIONS, flag);
    }

    public String getPushNotification() {
        return this.getString(Key.PUSH_NOTIFICATIONS);
    }

    public void setPushMessages(String flag) {
        this.set(Key.PUSH_MESSAGES, flag);
    }

    public String getPushMessages() {
        return this.getString(Key.PUSH_MESSAGES);
    }

    public void setPushViewProfile(String flag) {
        this.set(Key.PUSH_VIEW_PROFILE, flag);
    }

    public String getPushViewProfile() {
        return this.getString(Key.PUSH_VIEW_PROFILE);
    }

    public static boolean isUserLogin() {
        Map<String, Object> userData = Settings.getInstance().getUserData();
        // Logged in means a stored, non-empty userData map; a cleared key yields null and so
        // false.
        if (userData != null && !userData.isEmpty()) {
            return true;
        }
        return false;
    }

    public int getAgeMin() {
        Map<String, Object> properties = this.getProperties();
        if (properties == null) {
            return AGE_MIN_DEFAULT;
        }
        // Expects properties.age to be a map holding min and max as strings. A missing properties
        // or age entry gives the default 18, while a non-numeric min makes parseInt throw
        // NumberFormatException.
        Map<String, String> ageLimits = (Map<String, String>) properties.get("age");
        if (ageLimits == null) {
            return AGE_MIN_DEFAULT;
        }
        return Integer.parseInt(ageLimits.get("min"));
    }

    public int getAgeMax() {
        Map<String, Object> properties = this.getProperties();
        if (properties == null) {
            return AGE_MAX_DEFAULT;
        }
        // Same lookup as getAgeMin, reading max with 80 as the fallback.
        Map<String, String> ageLimits = (Map<String, String>) properties.get("age");
        if (ageLimits == null) {
            return AGE_MAX_DEFAULT;
        }
        return Integer.parseInt(ageLimits.get("max"));
    }

    public static class Key {
        public static final String LANGUAGE = "language";
        public static final String PROPERTIES = "properties";
        public static final String LANGUAGES = "languages";
        public static final String USER_DATA = "userData";
        public static final String MODULES = "modules";
        public static final String FCMTOKEN = "registrationId";
        public static final String PUSH_NOTIFICATIONS = "pushNotifications";
        public static final String PUSH_MESSAGES = "pushMessages";
        public static final String PUSH_VIEW_PROFILE = "pushProfile";
        public static final String L = "l";

        /**
         * Builds a fresh list on each call, in this order, which is also the order save dispatches
         * in; the FCM token and push flags are stored through set but are not listed.
         */
        public static ArrayList<String> getAll() {
            return new ArrayList<String>() {{
                add(L);
                add(LANGUAGE);
                add(LANGUAGES);
                add(USER_DATA);
                add(PROPERTIES);
                add(MODULES);
            }};
        }

        /**
         * Linear scan of getAll; only these six names are accepted as storage by the two-argument
         * get.
         */
        public static boolean isValid(String key) {
            for (String k : Key.getAll()) {
                if (k.equals(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps a name to its decoded JSON map. get(key, storage) fills it under the storage name and
     * set(String, Map) under the key; clear never empties it.
     */
    Map<String, Map<String, Object>> cache = new HashMap<String, Map<String, Object>>();

    public Object get(String key, String storage) {
        if (!Key.isValid(storage)) {
            return null;
        }
        if (!cache.containsKey(storage)) {
            // Opens a preferences file named after storage, not the settings file used by
            // getPrefs. Only the first requested key is decoded into the cache, and later calls
            // for the same storage reuse that map whatever key they ask for.
            SharedPreferences sharedPreferences = Settings.context.getSharedPreferences(storage, Context.MODE_PRIVATE);

            String settingsRaw = sharedPreferences.getString(key, key);

            Gson gson = new Gson();
            HashMap<String, Object> settings = gson.fromJson(settingsRaw, new TypeToken<HashMap<String, Object>>(){}.getType());

            cache.put(storage, settings);
        }

        Map<String, Object> sGroup = cache.get(storage);

        return sGroup.get(key);
    }

    private SharedPreferences getPrefs() {
        if (this.sharedPreferences == null) {
            // Opened lazily on first use, then reused by every set, clear and get below.
            this.sharedPreferences = Base.getApplicationSharedPreferences(Settings.SHARED_KEY, Context.MODE_PRIVATE);
        }
        return this.sharedPreferences;
    }

    private void set(String key, Map<String, Object> value) {
        SharedPreferences.Editor editor = this.getPrefs().edit();

        Gson gson = new Gson();

        String valueStr = gson.toJson(value);

        editor.putString(key, valueStr);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the new value.
        editor.apply();

        cache.put(key, value);
    }

    private void set(String key, String value) {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void clear(String key) {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    private Map<String, Object> get(String key) {
        // Decodes on every call, so callers get a fresh map and never the cache; an absent key and
        // an empty stored string both give null.
        String value = this.getPrefs().getString(key, "");

        //If there's no such key
        if (value.isEmpty()) {
            return null;
        }

        Gson gson = new Gson();
        Map<String, Object> map = gson.fromJson(value, new TypeToken<Map<String, Object>>(){}.getType());

        return map;
    }

    private String getString(String key) {
        String value = this.getPrefs().getString(key, "");

        //If there's no such key
        if (value.isEmpty()) {
            return null;
        }

        return value;
    }

    /**
     * Downloads a logo bitmap off the main thread; a failed fetch is reported and leaves a null
     * result.
     */
    private class DownloadLogoTask extends AsyncTask<Void, Void, Bitmap> {
        String logoUrl;

        public DownloadLogoTask(String patchUrl) {
            logoUrl = patchUrl;
        }

        protected Bitmap doInBackground(Void... params) {
            Bitmap logoImage = null;
            try {
                URL url = new URL(logoUrl);
                logoImage = BitmapFactory.decodeStream(url.openStream());
            } catch (Exception e) {
                Base.reportCrash(e);
            }
            return logoImage;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, so observers are notified there; a null result replaces any
            // earlier bitmap.
            mUserLogoBitmap = result;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Only records the URL and notifies observers; nothing here downloads the image.
     */
    public void setUserLogo(String logoUrl) {
        mUserLogoUrl = logoUrl;
        setChanged();
        notifyObservers();
    }

    /**
     * setChanged must come before notifyObservers, otherwise Observable sends nothing.
     */
    public void setUserName(String userName) {
        this.userName = userName;
        setChanged();
        notifyObservers();
    }
}

/*
 * Persists the selected language as a JSON string-to-string map under one key in the shared
 * "settings" preferences, and notifies observers after each write.
 */
package couk.basedating.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import couk.basedating.application.Base;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Observable;

public class Language extends Observable {
    private static final String SHARED_KEY = "language";

    private static Language instance;
    private SharedPreferences sharedPreferences;

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = Base.getApplicationSharedPreferences("settings", Context.MODE_PRIVATE);
        }

        return sharedPreferences;
    }

    /**
     * Parses the stored JSON on every call and returns an empty map when nothing was ever stored;
     * after clear, the stored text is empty rather than "{}".
     */
    public Map<String, String> get() {
        String serializedObject = getPrefs().getString(SHARED_KEY, "{}");

        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        return gson.fromJson(serializedObject, type);
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences already hold the new
     * value, so a get right after this call sees it.
     */
    public void set(Map<String, String> language) {
        SharedPreferences.Editor prefsEditor = getPrefs().edit();
        Gson gson = new Gson();
        String json = gson.toJson(language);

        prefsEditor.putString(SHARED_KEY, json);
        prefsEditor.apply();

        setChanged();
        notifyObservers();
    }

    public void clear() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(SHARED_KEY, "");
        editor.apply();

        setChanged();
        notifyObservers();
    }
}

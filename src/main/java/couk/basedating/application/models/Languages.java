/*
 * Persists the available languages as JSON in the shared "settings" preferences, next to
 * Language's entry, and records which one is the default.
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

public class Languages extends Observable {

    private static final String SHARED_KEY = "languages";
    private static Languages instance;
    private SharedPreferences sharedPreferences;

    public static Languages getInstance() {
        if (instance == null) instance = new Languages();
        return instance;
    }

    private SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = Base.getApplicationSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public void set(Map<String, Object> languages) {
        SharedPreferences.Editor prefsEditor = getPrefs().edit();
        Gson gson = new Gson();
        String json = gson.toJson(languages);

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

    /**
     * Gson parses into an untyped map, so each language comes back as a nested map and its numbers
     * as Double.
     */
    public Map<String, Object> get() {
        String serializedObject = getPrefs().getString(SHARED_KEY, "{}");

        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();

        return gson.fromJson(serializedObject, type);
    }

    /**
     * Sets is_default to "1" on the language whose id matches and to "0" on all others, editing
     * the parsed nested maps in place, and then saves the whole set. The matching language is also
     * stored through Language, so observers of both classes are notified. If no id matches,
     * Language is left unchanged.
     */
    public void setActiveLanguage(int languageId) {
        Map<String, Object> languages = get();

        Map<String, String> language;

        for (Map.Entry<String, Object> l : languages.entrySet()) {
            language = (Map<String, String>) l.getValue();
            if (Integer.parseInt(String.valueOf(language.get("id"))) == languageId) {
                language.put("is_default", "1");
                Language.getInstance().set(language);
            } else {
                language.put("is_default", "0");
            }
        }

        set(languages);
    }
}

/*
 * Stores translated UI strings as one preference entry per key in a dedicated preferences file,
 * and notifies observers when they are replaced.
 */
package couk.basedating.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import couk.basedating.application.Base;

import java.util.Map;
import java.util.Observable;

public class LanguagePages extends Observable {
    private static final String SHARED_KEY = "l";

    private static LanguagePages instance;

    public static synchronized LanguagePages getInstance() {
        if (instance == null) instance = new LanguagePages();
        return instance;
    }

    public Map<String, String> get() {
        return (Map<String, String>) Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getAll();
    }

    /**
     * Falls back to the key itself, so a missing translation shows its key.
     */
    public String get(String key) {
        return Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getString(key, key);
    }

    /**
     * Falls back to the given default instead, which History uses to supply bundled string
     * resources.
     */
    public String get(String key, String value) {
        return Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getString(key, value);
    }

    /**
     * Clears every stored entry first, so afterwards this pair is the only one kept.
     */
    public void set(String key, String value) {
        SharedPreferences.Editor prefsEditor = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit();
        prefsEditor.clear();
        prefsEditor.putString(key, value);
        prefsEditor.apply();

        setChanged();
        notifyObservers();
    }

    /**
     * The clear is applied before the puts in the same commit, so old keys that are absent from
     * pages are dropped.
     */
    public void set(Map<String, String> pages) {
        SharedPreferences.Editor prefsEditor = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit();
        prefsEditor.clear();

        for (Map.Entry<String, String> page : pages.entrySet()) {
            prefsEditor.putString(page.getKey(), page.getValue());
        }

        prefsEditor.apply();

        setChanged();
        notifyObservers();
    }

    /**
     * Unlike the setters, this does not notify observers.
     */
    public void clear() {
        SharedPreferences.Editor prefsEditor = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit();
        prefsEditor.clear();
        prefsEditor.apply();
    }
}

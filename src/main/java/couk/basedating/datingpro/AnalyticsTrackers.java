/*
 * Process-wide holder of analytics trackers: initialize creates the single instance, getInstance
 * returns it, and get makes a Tracker for a target on its first request and returns that same
 * Tracker afterwards.
 */
package couk.basedating.datingpro;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the analytics trackers of the app, one per target, made on first use.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP,
    }

    private static AnalyticsTrackers sInstance;

    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers();
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            // Callers such as Base.getTracker fail here if initialize has not run.
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        // The method is synchronized, so two threads asking at once still share one tracker per
        // target.
        if (!mTrackers.containsKey(target)) {
            mTrackers.put(target, new Tracker());
        }
        return mTrackers.get(target);
    }
}

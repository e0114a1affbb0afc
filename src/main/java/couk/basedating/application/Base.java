/*
 * Application subclass that the rest of the app reaches through the static mInstance, set in
 * onCreate, for settings, screen changes, crash reports and analytics. Screens are started by
 * class name: the start helpers build a fully qualified name from the package and module, then
 * pass it to one private startActivity, which launches from the activity in front when there is
 * one. Each BaseActivity registers itself through setActivity, and checkPermissions and
 * startActivity read that field to show messages or start screens over it. Analytics goes through
 * AnalyticsTrackers, so AnalyticsTrackers.initialize must have run before any track call.
 */
package couk.basedating.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;

import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Settings;
import couk.basedating.application.models.Slider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The application: it keeps the app's settings (API URL, app ids), starts screens by name, reports
 * crashes and analytics events, and holds helpers shared by the modules. The dating application
 * extends it with its menus and its init call.
 */
public abstract class Base extends Application {
    private static final String TAG = "Base";

    /**
     * Set only in onCreate, so before then getInstance returns null and the static helpers that
     * use it, such as getApplicationSharedPreferences and getOrientedBitmap, throw
     * NullPointerException.
     */
    protected static Base mInstance;

    /**
     * The screen last registered through setActivity; it may already be finishing, which is why
     * its users check isFinishing before relying on it.
     */
    private Activity activity;
    /**
     * These four settings start as empty strings until the application sets them.
     */
    private String apiUrl = "";
    private String facebookAppId = "";
    private String googleAppId = "";
    private String applicationName = "";

    public static Base getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    //***************************************************************************
    //  * Modules and settings *
    //***************************************************************************

    public abstract String[] getDependencies();

    public abstract void init(MobileResponseHandler handler);

    /**
     * The modules the server reports active, as stored by the last mobile init (the keys of its
     * "modules" map).
     */
    public static String[] getActiveModules() {
        // Settings holds the map from the last init; before one has run it can be null, and an
        // empty array is returned so callers can loop without a check.
        Map<String, Object> modules = Settings.getInstance().getModules();
        if (modules == null) {
            return new String[0];
        }
        return modules.keySet().toArray(new String[modules.size()]);
    }

    public static SharedPreferences getApplicationSharedPreferences(String name, int mode) {
        return mInstance.getSharedPreferences(name, mode);
    }

    public static String[] getApiError() {
        // One-element array holding the localized "error_api" text, or the English text given here
        // when the language pages lack that key.
        return new String[]{LanguagePages.getInstance().get("error_api", "Server error, please try again later")};
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getGoogleAppId() {
        return googleAppId;
    }

    public void setGoogleAppId(String googleAppId) {
        this.googleAppId = googleAppId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationPackageName() {
        return getPackageName();
    }

    /**
     * A reply whose "access_denied" key holds a message refuses the user's membership that action:
     * the message is shown and false returned, so the caller stops.
     */
    public boolean checkPermissions(Map<String, Object> response) {
        // A null reply counts as allowed, as does an absent key or Boolean false; any other value
        // is turned into the message with String.valueOf.
        Object denied = response == null ? null : response.get("access_denied");
        if (denied == null || Boolean.FALSE.equals(denied)) {
            return true;
        }
        String message = String.valueOf(denied);
        // A live BaseActivity in front shows the message itself; with no screen registered, or one
        // that is finishing, a long toast on the application context is used instead.
        if (activity instanceof BaseActivity && !activity.isFinishing()) {
            ((BaseActivity) activity).showMessage(message);
        } else {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    //***************************************************************************
    //  * Screens *
    //***************************************************************************

    /**
     * The screen in front, set by each BaseActivity as it is created and resumed.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void startModuleActivity(String module, String activityName) {
        startModuleActivity(module, activityName, null);
    }

    public void startModuleActivity(String module, String activityName, Bundle extras) {
        // For example, module "users" and activityName "ProfileActivity" give
        // "<package>.modules.users.ProfileActivity"; if no such class exists, the start is
        // reported as a crash and nothing opens.
        startActivity(getApplicationPackageName() + ".modules." + module + "." + activityName, extras);
    }

    /**
     * Like startModuleActivity, but the screen in front stays open under the new one, so Back
     * returns to it.
     */
    public void startActivityWithoutFinishing(String module, String activityName, Bundle extras) {
        startActivity(getApplicationPackageName() + ".modules." + module + "." + activityName, extras, false);
    }

    public void startApplicationActivity(String activityName) {
        startApplicationActivity(activityName, null);
    }

    public void startApplicationActivity(String activityName, Bundle extras) {
        startActivity(getApplicationPackageName() + "." + activityName, extras);
    }

    public void startBaseActivity(String activityName) {
        // Resolves the name against Base's own package rather than the application's package.
        startActivity(Base.class.getPackage().getName() + "." + activityName, null);
    }

    /**
     * Starts the screen of that class name in place of the one in front.
     */
    public void startActivity(String className, Bundle extras) {
        startActivity(className, extras, true);
    }

    private void startActivity(String className, Bundle extras, boolean finishCurrent) {
        Class<?> aClass;
        try {
            // A missing class is reported and the call returns; callers get no error back.
            aClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            reportCrash("No activity " + className, e);
            return;
        }
        Activity current = activity;
        // Starting from a live activity keeps the new screen in that activity's task; a finishing
        // or absent one is not used.
        boolean fromActivity = current != null && !current.isFinishing();
        Intent intent = new Intent(fromActivity ? current : this, aClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (fromActivity) {
            current.startActivity(intent);
            if (finishCurrent) {
                // finishCurrent is true for startActivity and every helper that goes through it,
                // and false only for startActivityWithoutFinishing.
                current.finish();
            }
        } else {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-activity context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    //***************************************************************************
    //  * Menus, implemented by the application *
    //***************************************************************************

    public abstract void buildMainMenu(Menu menu, MenuInflater menuInflater);

    public abstract void refreshMainMenu(Menu menu);

    public abstract void refreshSettingsMenu(Menu menu);

    public abstract void onNavigationItemSelected(MenuItem item, Activity activity);

    public abstract boolean onOptionsItemSelected(int id);

    public abstract Slider getMediaSlider(int hash, String page, ViewStub viewStub);

    //***************************************************************************
    //  * Crashes and analytics *
    //***************************************************************************

    public static void reportCrash(Throwable e) {
        // The log line falls back to toString when the exception has no message.
        Log.e(TAG, e.getMessage() == null ? e.toString() : e.getMessage(), e);
        Crashlytics.logException(e);
    }

    public static void reportCrash(String message, Throwable e) {
        Log.e(TAG, message, e);
        // The message is logged to Crashlytics before the exception, so it appears in the log
        // attached to that report.
        Crashlytics.log(message);
        Crashlytics.logException(e);
    }

    public void trackEvent(String category, String action) {
        Map<String, String> hit = new HashMap<>();
        // Keys follow the Google Analytics Measurement Protocol: "&t" is the hit type, "&ec" the
        // event category and "&ea" the event action.
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        getTracker().send(hit);
    }

    public void trackActivity(String screen) {
        Tracker tracker = getTracker();
        // The screen name stays set on the shared tracker, so later event hits also carry it.
        tracker.setScreenName(screen);
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        tracker.send(hit);
    }

    private Tracker getTracker() {
        // Throws IllegalStateException if AnalyticsTrackers.initialize has not run; every call
        // gets the same APP tracker.
        return couk.basedating.datingpro.AnalyticsTrackers.getInstance().get(
                couk.basedating.datingpro.AnalyticsTrackers.Target.APP);
    }

    //***************************************************************************
    //  * Helpers *
    //***************************************************************************

    public static int dipToPixels(Context context, int dp) {
        // Scales by the display density and truncates: 16 dp at density 2.0 gives 32 px, and 11 dp
        // at density 1.5 gives 16.5, cut to 16 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static Integer getRandomInteger(int bound) {
        // Returns a value from 0 to bound - 1; bound must be positive or nextInt throws
        // IllegalArgumentException.
        return new Random().nextInt(bound);
    }

    public static Bitmap getBitmapFromFile(String path) {
        // Decodes at full size and returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Turns the bitmap upright by the EXIF orientation of the image it was read from.
     */
    public static Bitmap getOrientedBitmap(Bitmap bitmap, Uri uri) {
        int degrees = 0;
        try {
            // The orientation is read from the image behind the Uri, since a decoded Bitmap
            // carries no EXIF data.
            InputStream in = mInstance.getContentResolver().openInputStream(uri);
            if (in != null) {
                try {
                    int orientation = new ExifInterface(in).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Only the three plain rotations are handled; mirrored and transposed
                    // orientations leave degrees at 0 and the bitmap unchanged.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        degrees = 90;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        degrees = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        degrees = 270;
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            // A failed read is reported, and the bitmap comes back unrotated instead of the error
            // reaching the caller.
            reportCrash("Cannot read image orientation", e);
        }
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating by 90 or 270 swaps the sides, so 400x300 becomes 300x400; a new bitmap is
        // returned, with filtering on to smooth the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static InputStream asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest setting for JPEG and is ignored by PNG; the whole encoded
        // image is held in memory before the stream is returned.
        bitmap.compress(format, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}

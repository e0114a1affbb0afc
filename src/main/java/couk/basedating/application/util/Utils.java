/*
 * Static helpers shared across the app: a connectivity check through the application-wide Base
 * context, a recursive walk that dismisses the soft keyboard for each text field in an activity,
 * converters that turn loosely typed values (such as those in Gson-parsed maps) into int, float,
 * double, boolean or String, and a lookup of nested maps. For unmatched types, including null, the
 * converters fall back to zero, false or an empty string instead of throwing.
 */
package couk.basedating.application.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.internal.LinkedTreeMap;

import couk.basedating.application.Base;

import java.util.Map;

public class Utils {

    /**
     * Returns false only when the connectivity service exists and reports no connected active
     * network. If the service cannot be obtained it returns true, and roaming and non-roaming
     * connections alike count as connected.
     */
    public static boolean isConnectedToInternet()
    {
        ConnectivityManager conMgr = (ConnectivityManager)Base.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr != null)
        {
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected())
            {
                // Have Network Connection
                if (activeNetwork.isRoaming()) return true;
                return true;
            }
            else return false;
        }
        else return true;

    }

    /**
     * Starts from the window's root view and hands off to the recursive overload. If the root is
     * not a ViewGroup, nothing is hidden.
     */
    public static void hideKeybord(final Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = activity.getWindow().getDecorView().getRootView();

        if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup)view;
            hideKeybord(viewGroup, imm);
        }
    }

    /**
     * Walks the children depth-first. Each EditText asks the input method manager to hide the
     * keyboard for its window, where HIDE_NOT_ALWAYS leaves it up if it was shown with
     * SHOW_FORCED. Nested ViewGroups are searched the same way.
     */
    private static void hideKeybord(ViewGroup view, InputMethodManager imm)
    {
        for (int i = 0; i < view.getChildCount(); i++)
        {
            View v = view.getChildAt(i);

            if (v instanceof EditText)
            {
                EditText editText = (EditText) v;
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            else if (v instanceof ViewGroup)
            {
                ViewGroup viewGroup = (ViewGroup)v;
                hideKeybord(viewGroup, imm);
            }
        }
    }

    /**
     * Floats and doubles are truncated toward zero by the cast, so 2.9 gives 2 and -2.9 gives -2.
     * Booleans map to 1 or 0, and any other type, such as Long or null, returns 0.
     */
    public static int toInt(Object value)
    {
        if (value instanceof Integer)
        {
            return Integer.parseInt(String.valueOf(value));
        }
        else if (value instanceof Float)
        {
            return (int)Float.parseFloat(String.valueOf(value));
        }
        else if (value instanceof Double)
        {
            return (int) Double.parseDouble(String.valueOf(value));
        }
        else if (value instanceof Boolean)
        {
            return Boolean.parseBoolean(String.valueOf(value)) ? 1 : 0;
        }
        else if (value instanceof String)
        {
            // Only whole decimal strings parse. "42" gives 42, while "4.2", "abc" or a value
            // beyond int range such as "3000000000" throw NumberFormatException and yield 0.
            try {
                return Integer.parseInt(String.valueOf(value));
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
        else return 0;
    }

    /**
     * Uses the same dispatch as toInt but keeps fractions. An Integer passes through its decimal
     * string, so 7 becomes 7.0f, and a Double is narrowed, losing digits beyond float's roughly
     * seven significant ones.
     */
    public static float toFloat(Object value)
    {
        if (value instanceof Integer)
        {
            return Integer.parseInt(String.valueOf(value));
        }
        else if (value instanceof Float)
        {
            return Float.parseFloat(String.valueOf(value));
        }
        else if (value instanceof Double)
        {
            return (float) Double.parseDouble(String.valueOf(value));
        }
        else if (value instanceof Boolean)
        {
            return Boolean.parseBoolean(String.valueOf(value)) ? 1 : 0;
        }
        else if (value instanceof String)
        {
            // Float.parseFloat accepts forms such as "1.5", "1e3" (1000.0) or "NaN". Anything else
            // falls back to 0f.
            try {
                return Float.parseFloat(String.valueOf(value));
            }
            catch (NumberFormatException e) {
                return 0f;
            }
        }
        else return 0f;
    }

    /**
     * A Float goes through its shortest decimal string, so 0.1f becomes exactly 0.1 rather than
     * its binary value 0.10000000149...
     */
    public static double toDouble(Object value)
    {
        if (value instanceof Integer)
        {
            return Integer.parseInt(String.valueOf(value));
        }
        else if (value instanceof Float)
        {
            return Float.parseFloat(String.valueOf(value));
        }
        else if (value instanceof Double)
        {
            return Double.parseDouble(String.valueOf(value));
        }
        else if (value instanceof Boolean)
        {
            return Boolean.parseBoolean(String.valueOf(value)) ? 1 : 0;
        }
        else if (value instanceof String)
        {
            try {
                return Double.parseDouble(String.valueOf(value));
            }
            catch (NumberFormatException e) {
                return 0d;
            }
        }
        else return 0d;
    }

    /**
     * Numbers are true when non-zero, so 0.0 gives false, and NaN, which never equals 0, gives
     * true.
     */
    public static boolean toBoolean(Object value)
    {
        if (value instanceof Integer)
        {
            return Integer.parseInt(String.valueOf(value)) == 0 ? false : true;
        }
        else if (value instanceof Float)
        {
            return Float.parseFloat(String.valueOf(value)) == 0 ? false : true;
        }
        else if (value instanceof Double)
        {
            return Double.parseDouble(String.valueOf(value)) == 0 ? false : true;
        }
        else if (value instanceof Boolean)
        {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        else if (value instanceof String)
        {
            // Boolean.parseBoolean does not throw. It returns true only for "true" in any letter
            // case, so "1" or "yes" yields false.
            try {
                return Boolean.parseBoolean(String.valueOf(value));
            }
            catch (NumberFormatException e) {
                return false;
            }
        }
        else return false;
    }

    /**
     * Scalars use String.valueOf, so 1.0 renders as "1.0". A String array is joined with commas,
     * e.g. {"a","b"} gives "a,b", and null or any other type gives an empty string.
     */
    public static String toString(Object value)
    {
        if (value instanceof String)
        {
            return String.valueOf(value);
        }
        else if (value instanceof Integer)
        {
            return String.valueOf(value);
        }
        else if (value instanceof Float)
        {
            return String.valueOf(value);
        }
        else if (value instanceof Double)
        {
            return String.valueOf(value);
        }
        else if (value instanceof Boolean)
        {
            return String.valueOf(value);
        }
        else if (value instanceof String[])
        {
            return TextUtils.join(",", (String[]) value);
        }
        else return "";
    }

    /**
     * Returns the nested map stored under name only when it is a Gson LinkedTreeMap, the type Gson
     * produces for JSON objects when parsing into a Map. A missing key, a null value or any other
     * map implementation returns null, and map itself must not be null.
     */
    public static Map<String, Object> getMapItem(Map<String, Object> map, String name)
    {
        if (map.containsKey(name) && map.get(name) instanceof LinkedTreeMap)
        {
            try {
                return (Map)map.get(name);
            }
            catch (Exception e)
            {
                Base.reportCrash(e);
                return null;
            }
        }
        else return null;
    }

}

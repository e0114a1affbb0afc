// Stand-in for the Facebook SDK's app-events logger (com.facebook.appevents.AppEventsLogger): the
// real one reports app activations to Facebook; there is nowhere to report to here, so both calls
// do nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}

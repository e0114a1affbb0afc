// Stand-in for Play services' App Indexing Action (not served): the page view the app reports.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    private final String type;
    private final String title;
    private final Uri url;

    private Action(String type, String title, Uri url) {
        this.type = type;
        this.title = title;
        this.url = url;
    }

    public static Action newAction(String type, String title, Uri url) {
        return new Action(type, title, url);
    }

    @Override
    public String toString() {
        return type + " " + title + " " + url;
    }
}

// Stand-in for Google Maps' Marker (the Maps SDK is not served by any registry): a marker kept by
// the stand-in GoogleMap, shown as a small view labelled with its position
// and coloured by its icon's hue.
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.view.View;

public final class Marker {
    private final View view;

    public Marker(MarkerOptions options, View view) {
        this.view = view;
        view.setContentDescription(options.position.latitude + "," + options.position.longitude);
        view.setBackgroundColor(Color.RED);
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setBackgroundColor(Color.HSVToColor(new float[]{icon.hue, 1f, 1f}));
    }
}

// Stand-in for Google Maps' CameraUpdate (the Maps SDK is not served by any registry): a move of
// the camera to a point, a zoom level, or the bounds to fit into a width and height in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int width;
    final int height;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    /**
     * The largest zoom (256-pixel world tiles) at which the bounds still fit the given size.
     */
    float zoomToFit(int width, int height) {
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
        double zoomX = Math.log(width * 360.0 / (256.0 * lngSpan)) / Math.log(2);
        double zoomY = Math.log(height * 180.0 / (256.0 * latSpan)) / Math.log(2);
        return (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
    }
}

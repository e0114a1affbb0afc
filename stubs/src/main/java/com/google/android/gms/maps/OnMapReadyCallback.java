// Stand-in for Google Maps' OnMapReadyCallback (the Maps SDK is not served by any registry).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

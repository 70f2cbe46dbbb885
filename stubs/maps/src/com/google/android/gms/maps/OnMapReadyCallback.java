// Stand-in for the Google Maps renderer (Play services), which nothing here has. See stubs/README.md.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

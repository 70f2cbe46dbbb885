// Stand-in for the Google Maps renderer (Play services), which nothing here has. See stubs/README.md.
package com.google.android.gms.maps.model;

/** A marker image; this stand-in draws none. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}

// Stand-in for the Google Maps renderer (Play services), which nothing here has. See stubs/README.md.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, computed from the map's current camera and view size when it is applied. */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}

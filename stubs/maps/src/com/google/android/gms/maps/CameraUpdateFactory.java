// Stand-in for the Google Maps renderer (Play services), which nothing here has. See stubs/README.md.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
    }

    /** Centres the bounds and takes the largest zoom at which they fit the view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double width = map.getWidthPx() - 2.0 * padding;
            double height = map.getHeightPx() - 2.0 * padding;
            double spanX = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
            double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
            float zoom = GoogleMap.MAX_ZOOM;
            if (width > 0 && height > 0 && (spanX > 0 || spanY > 0)) {
                double worldPx = Math.min(spanX > 0 ? width / spanX : Double.MAX_VALUE,
                        spanY > 0 ? height / spanY : Double.MAX_VALUE);
                zoom = (float) (Math.log(worldPx / (Projection.TILE_DP * map.getDensity())) / Math.log(2));
            }
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }
}

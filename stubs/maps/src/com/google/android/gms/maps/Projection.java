// Stand-in for the Google Maps renderer (Play services), which nothing here has. See stubs/README.md.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator projection of the camera onto the map view: 256 dp of world width at zoom 0. */
public final class Projection {
    static final double TILE_DP = 256;

    private final VisibleRegion visibleRegion;

    /**
     * Ignores the camera's tilt and bearing, unlike the real map, whose visible region turns and
     * widens with them.
     */
    Projection(GoogleMap map) {
        LatLng target = map.getCameraPosition().target;
        double worldPx = TILE_DP * map.getDensity() * Math.pow(2, map.getCameraPosition().zoom);
        double halfWidth = map.getWidthPx() / 2.0 / worldPx;
        double halfHeight = map.getHeightPx() / 2.0 / worldPx;
        double x = worldX(target.longitude);
        double y = worldY(target.latitude);
        LatLng southwest = new LatLng(latitude(Math.min(1, y + halfHeight)), longitude(Math.max(0, x - halfWidth)));
        LatLng northeast = new LatLng(latitude(Math.max(0, y - halfHeight)), longitude(Math.min(1, x + halfWidth)));
        visibleRegion = new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}

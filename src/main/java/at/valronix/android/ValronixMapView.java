/*
 * Map view that requests its map asynchronously when constructed, applies a raw style resource
 * once the map arrives, and then runs each queued ready listener exactly once. A listener added
 * after the map is ready runs immediately; one added earlier waits for onMapReady. The list is
 * cleared after each run, so no listener is called twice. The camera and my-location helpers do
 * nothing while the map is still null.
 */
package at.valronix.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;
import java.util.List;

public class ValronixMapView extends MapView implements OnMapReadyCallback {

    private GoogleMap map;
    private final List<MapViewReadyListener> mapViewReadyListeners = new ArrayList<>();

    public interface MapViewReadyListener {
        void mapViewReady();
    }

    public ValronixMapView(@NonNull Context context) {
        super(context);
        getMapAsync(this);
    }

    public ValronixMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        getMapAsync(this);
    }

    public ValronixMapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getMapAsync(this);
    }

    public void addMapViewReadyListener(MapViewReadyListener listener) {
        this.mapViewReadyListeners.add(listener);
        checkMapViewReadyListeners();
    }

    /**
     * Only switches whether the view takes clicks.
     */
    public void setBuiltInZoomControls(boolean enabled) {
        setClickable(enabled);
    }

    /**
     * Keeps the current zoom level and only moves the center.
     */
    public void zoomToLocation(LatLng location) {
        if (map != null) {
            zoomToLocation(location, map.getCameraPosition().zoom);
        }
    }

    public void zoomToLocation(LatLng location, float zoomLevel) {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
        }
    }

    public void setMyLocationEnabled(boolean enable) {
        // Without location permission nothing happens, even when disabling.
        if (map != null && PermissionHelper.isLocationPermissionGranted(getContext())) {
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMyLocationEnabled(enable);
        }
    }

    public GoogleMap getMap() {
        return this.map;
    }

    /**
     * Does nothing until onMapReady has stored the map; afterwards runs and then removes every
     * waiting listener.
     */
    private void checkMapViewReadyListeners() {
        if (map != null) {
            for (MapViewReadyListener listener : this.mapViewReadyListeners) {
                listener.mapViewReady();
            }
            this.mapViewReadyListeners.clear();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // The style is applied before listeners run, so they work with the styled map.
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
        checkMapViewReadyListeners();
        this.invalidate();
    }
}

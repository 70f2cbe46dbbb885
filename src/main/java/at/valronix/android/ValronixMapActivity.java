/*
 * Shows hotspots from a DataStore as clustered pins on a map, keeps that set in step with category
 * filters sent by broadcast, and places the camera on a hotspot handed over by the parent tab
 * activity, else on the device location, else on a fixed fallback point. setUpMap creates the
 * store and the map view and subscribes to the ready callback. mapViewReady then builds the
 * cluster manager and loads the first data, so item updates and clustering have no effect before
 * it runs. The renderer's infoWindowId is shared selection state: clicks set it, closing that
 * window clears it, and rendering re-opens the matching marker's window. Location updates are
 * requested while permission is held and removed after the first fix or on pause.
 */
package at.valronix.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import at.valronix.android.db.DataStore;
import at.valronix.android.model.Hotspot;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.List;

public class ValronixMapActivity extends AppCompatActivity implements LocationListener,
        ValronixMapView.MapViewReadyListener {
    private static final String GOOGLE_MAPS_URL = "https://maps.google.com/maps?daddr=";
    /**
     * Zoom levels: the overview level goes with the fallback point, the hotspot level with opening
     * on one hotspot, and the detail level with following the device location.
     */
    private static final float ZOOM_LEVEL_OVERVIEW = 10.0f;
    private static final float ZOOM_LEVEL_DETAIL_HOTSPOT = 17.0f;
    private static final float ZOOM_LEVEL_DETAIL = 15.0f;
    /**
     * Camera target used at overview zoom when neither a hotspot to show nor a last known location
     * is available.
     */
    private static final LatLng VIENNA = new LatLng(48.20676, 16.360869);

    private ValronixMapView mapView;
    private LocationManager locationManager;
    private DataStore store;
    /**
     * Keeps filter receiver registration balanced, so onResume registers it once and onPause
     * unregisters it only when it was registered.
     */
    private boolean isMyListenerRegistered;
    private FilterListener filterListener;
    private LocationPermissionUpdateReceiver locationPermissionUpdateReceiver;
    /**
     * Null until the map is ready; every use here either checks for null or runs after
     * setUpClusterManager.
     */
    private ClusterManager<Hotspot> clusterManager = null;
    private HotspotClusterRenderer clusterRenderer = null;

    /**
     * Draws single hotspots and clusters with different pin images and restores the selected
     * hotspot's info window whenever its marker is drawn again.
     */
    private static class HotspotClusterRenderer
            extends DefaultClusterRenderer<Hotspot> {

        /**
         * Uid of the hotspot whose info window should stay open, or null for none; set by an item
         * click or the initial hotspot and cleared when that window closes.
         */
        public String infoWindowId = null;

        public HotspotClusterRenderer(Context context, GoogleMap map,
                                      ClusterManager<Hotspot> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Hotspot item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Hotspot> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_cluster));
        }

        @Override
        protected void onClusterItemRendered(Hotspot clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // The tag lets the info window listeners get the Hotspot back from a marker.
            marker.setTag(clusterItem);
            // Markers are created again as clusters change, so the selected hotspot's window is
            // reopened here and every other marker's window is hidden.
            if(infoWindowId != null && infoWindowId.equals(clusterItem.uid)) {
                marker.showInfoWindow();
            } else {
                marker.hideInfoWindow();
            }
        }
    }

    /**
     * Returns early before setUpMap has created the store; otherwise reloads hotspots for the
     * current categories and reclusters them.
     */
    private synchronized void changeData() {
        if(store == null) {
            return;
        }

        // An empty category array is passed to the store as null rather than as an empty array.
        if (cats.length == 0) {
            cats = null;
        }
        List<Hotspot> hotspots = store.getAllHotspotsWithValidLocation(cats);
        updateClusterManagerWithNewItems(hotspots);
        cluster();
    }

    /**
     * Current category filter: null until the first filter broadcast arrives, and also read by
     * mapViewReady for the first load.
     */
    private String cats[];

    /**
     * Ignores broadcasts with no category extra and reloads only when the list really differs from
     * the current one.
     */
    protected class FilterListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("at.valronix.android.FILTER_UPDATED")) {
                String[] cats = intent.getStringArrayExtra("FILTER_CATS");
                if (cats != null && changed(cats)) {
                    ValronixMapActivity.this.cats = cats;
                    changeData();
                }
            }
        }

        /**
         * Compares element by element and in order: current {"a","b"} against new {"a","b"} gives
         * false, against {"b","a"} gives true, and a different length gives true; null or empty on
         * both sides counts as unchanged.
         */
        private boolean changed(String[] cats) {
            if ((ValronixMapActivity.this.cats == null ||
                    ValronixMapActivity.this.cats.length == 0) &&
                    (cats == null || cats.length == 0)) {
                return false;
            }
            if (ValronixMapActivity.this.cats != null && cats != null
                    && cats.length == ValronixMapActivity.this.cats.length) {
                for (int i = 0; i < cats.length; i++) {
                    if (!cats[i].equals(ValronixMapActivity.this.cats[i])) return true;
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Passing null to onCreate restores no saved map state; the ready callback runs at once if the
     * map is already there, otherwise when it arrives.
     */
    protected void setUpMap() {
        store = new DataStore(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mapView = findViewById(R.id.mapview);
        mapView.onCreate(null);
        mapView.addMapViewReadyListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // With a ready map, picks up a hotspot the parent may have set while paused, without
        // zooming to the device location.
        if (mapView != null && mapView.getMap() != null) {
            setInitialLocation(false);
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // With permission, location updates start without moving the camera; without it, the
        // activity waits for the permission broadcast, and a failed registration is only logged.
        if (PermissionHelper.isLocationPermissionGranted(this)) {
            locationPermissionGranted(false);
        } else {
            if (locationPermissionUpdateReceiver == null) {
                locationPermissionUpdateReceiver = new LocationPermissionUpdateReceiver();
            }
            try {
                registerReceiver(locationPermissionUpdateReceiver, new IntentFilter("at.valronix.android.LOCATION_PERMISSION_UPDATED"));
            } catch (IllegalArgumentException e) {
                Log.w("valronix", "LocationPermissionUpdateReceiver already registered");
            }
        }

        if (!isMyListenerRegistered) {
            filterListener = new FilterListener();
            registerReceiver(filterListener,
                    new IntentFilter("at.valronix.android.FILTER_UPDATED"));
            isMyListenerRegistered = true;
        }
        // Reclusters so the markers reflect the current items after resuming.
        cluster();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Stops updates so onLocationChanged is not called while paused.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (isMyListenerRegistered) {
            unregisterReceiver(filterListener);

            isMyListenerRegistered = false;
        }
        // The permission receiver may already have removed itself; the helper then logs the
        // IllegalArgumentException.
        unregisterLocationPermissionUpdateReceiver();
    }

    private void unregisterLocationPermissionUpdateReceiver() {
        if (locationPermissionUpdateReceiver != null) {
            try {
                unregisterReceiver(locationPermissionUpdateReceiver);
            } catch (IllegalArgumentException e) {
                Log.w("valronix", "LocationPermissionUpdateReceiver was not registered");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (store != null) {
            store.close();
        }
    }

    /**
     * Zooms to the first fix only when no parent hotspot is waiting and no info window is
     * selected, then removes updates, so each request moves the camera at most once.
     */
    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            LatLng myLoc = new LatLng(loc.getLatitude(),
                    loc.getLongitude());
            // When embedded, the parent is cast to MainTabActivity, so it must be that type.
            String detailUID = getParent() != null ? ((MainTabActivity) getParent()).getDetailUID() : null;
            if (mapView != null && (detailUID == null || detailUID.isEmpty())
                    && (clusterRenderer == null || clusterRenderer.infoWindowId == null)) {
                mapView.zoomToLocation(myLoc, ZOOM_LEVEL_DETAIL);
            }
            locationManager.removeUpdates(this);
        }
    }

    protected class LocationPermissionUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates are started before this one-shot receiver removes itself, and only once the
            // permission is really held.
            if (intent.getAction().equals("at.valronix.android.LOCATION_PERMISSION_UPDATED")
                    && PermissionHelper.isLocationPermissionGranted(ValronixMapActivity.this)) {
                locationPermissionGranted(true);
                unregisterLocationPermissionUpdateReceiver();
            }
        }
    }

    @Override
    public void mapViewReady() {
        // The cluster manager must exist first, because setInitialLocation writes
        // clusterRenderer.infoWindowId and reads the cluster manager's markers.
        setUpClusterManager();
        mapView.setBuiltInZoomControls(true);
        mapView.getMap().getUiSettings().setMapToolbarEnabled(false);
        setInitialLocation(true);
        // Uses whatever filter is current, null unless a filter broadcast came earlier.
        List<Hotspot> hotspots = store.getAllHotspotsWithValidLocation(
                ValronixMapActivity.this.cats);
        updateClusterManagerWithNewItems(hotspots);
        cluster();

        // Only closing the selected hotspot's window hides the route button and clears the
        // selection; windows of other markers don't match the uid and are ignored.
        mapView.getMap().setOnInfoWindowCloseListener(marker -> {
            Object tag = marker.getTag();
            if(clusterRenderer != null && tag instanceof Hotspot
                    && ((Hotspot)tag).uid.equals(clusterRenderer.infoWindowId)) {
                ((FloatingActionButton)findViewById(R.id.route_to_fab)).hide();
                clusterRenderer.infoWindowId = null;
            }
        });
    }

    /**
     * Priority order: parent hotspot at hotspot zoom, then, only when zoomToMyLocation is set, the
     * device location, then the fallback point.
     */
    private void setInitialLocation(boolean zoomToMyLocation) {
        Location myLoc = getMyLocation();
        Activity parentActivity = getParent();
        String uid = parentActivity != null ? ((MainTabActivity) getParent()).getDetailUID() : null;
        // A uid the store doesn't know leaves hotspot null, which falls through to the location
        // fallbacks.
        Hotspot hotspot = uid != null ? store.getHotspot(uid) : null;

        LatLng initialPos = hotspot != null ? Util.toLatLng(hotspot) : null;
        if (initialPos != null) {
            // Marks the hotspot as selected so the renderer opens its window when its marker is
            // drawn later.
            clusterRenderer.infoWindowId = hotspot.uid;
            mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(initialPos, ZOOM_LEVEL_DETAIL_HOTSPOT));
            findViewById(R.id.route_to_fab).setOnClickListener(view -> {
                Util.openRouteToHotspot(this, hotspot);
            });
            ((FloatingActionButton) findViewById(R.id.route_to_fab)).show();
            // Markers already on the map get their window opened now instead of waiting for the
            // next render.
            Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
            for(Marker marker: markers) {
                Object tag = marker.getTag();
                if(tag instanceof Hotspot) {
                    Hotspot m = (Hotspot)tag;
                    if(m.uid.equals(hotspot.uid)) {
                        marker.showInfoWindow();
                    }
                }
            }
            // The uid is cleared after use so the next resume doesn't jump back to this hotspot.
            if(getParent() != null) ((MainTabActivity) getParent()).clearDetailUID();
        }

        if (initialPos == null && zoomToMyLocation) {
            if (myLoc == null) {
                mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(VIENNA, ZOOM_LEVEL_OVERVIEW));
            } else {
                // A known last location starts updates with zoom, which also moves the camera to
                // it.
                locationPermissionGranted(true);
            }
        }
    }

    /**
     * Returns null without permission or when the chosen provider has no cached fix; false lets
     * getBestProvider also pick a disabled provider.
     */
    private Location getMyLocation() {
        Criteria criteria = new Criteria();
        Location loc = null;
        if (PermissionHelper.isLocationPermissionGranted(this)) {
            loc = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        }
        return loc;
    }

    private void setUpClusterManager() {
        if (mapView.getMap() == null) {
            return;
        }

        clusterManager = new ClusterManager<>(this, mapView.getMap());
        // Camera idle events make the manager recluster for the new zoom.
        mapView.getMap().setOnCameraIdleListener(clusterManager);
        clusterRenderer = new HotspotClusterRenderer(this, mapView.getMap(), clusterManager);
        clusterManager.setRenderer(clusterRenderer);

        // Zooms so that every member of the cluster fits the view; returning true consumes the
        // click.
        clusterManager.setOnClusterClickListener(cluster -> {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            Collection<Hotspot> list = cluster.getItems();
            for (ClusterItem item : list) {
                builder.include(new LatLng(item.getPosition().latitude, item.getPosition().longitude));
            }
            LatLngBounds bounds = builder.build();
            // Padding keeps the outermost pins away from the map edge.
            int padding = getResources().getDimensionPixelSize(R.dimen.map_zoom_padding); // offset from edges of the map in pixels
            mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            return true;
        });

        // Selects the hotspot and points the route button at it; returning false leaves the
        // default marker handling, such as opening the info window, in place.
        clusterManager.setOnClusterItemClickListener(item -> {
            clusterRenderer.infoWindowId = item.uid;
            findViewById(R.id.route_to_fab).setOnClickListener(view -> {
                Util.openRouteToHotspot(this, item);
            });
            ((FloatingActionButton) findViewById(R.id.route_to_fab)).show();
            return false;
        });

        HotspotInfoWindowAdapter adapter = new HotspotInfoWindowAdapter(this);
        clusterManager.getMarkerCollection().setInfoWindowAdapter(adapter);

        // Clicking a hotspot's info window opens its details by uid.
        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(marker -> {
            Object tag = marker.getTag();
            if (tag instanceof Hotspot) {
                Hotspot hotspot = (Hotspot) tag;
                Intent detailsIntent = new Intent(this, DetailActivity.class);
                detailsIntent.putExtra("uid", hotspot.getUid());
                startActivity(detailsIntent);
            }
        });
    }

    /**
     * Requests GPS and network updates, with a minimum time of 5 ms and a minimum distance of 10
     * m; the first fix from either removes both in onLocationChanged.
     */
    private void locationPermissionGranted(boolean zoomToMyLocation) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 10, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5, 10, this);
        if (mapView != null) {
            mapView.setMyLocationEnabled(true);
            if (zoomToMyLocation) {
                Location loc = getMyLocation();
                String detailUID = getParent() != null ? ((MainTabActivity) getParent()).getDetailUID() : null;
                // Skips the zoom when a parent hotspot is waiting to be shown.
                if (loc != null && (detailUID == null || detailUID.isEmpty())) {
                    LatLng myLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
                    mapView.zoomToLocation(myLoc, ZOOM_LEVEL_DETAIL);
                }
            }
        }
    }

    /**
     * Replaces all items rather than merging them; does nothing before the map is ready.
     */
    private void updateClusterManagerWithNewItems(List<Hotspot> items) {
        if (clusterManager != null) {
            clusterManager.clearItems();
            clusterManager.addItems(items);
        }
    }

    private void cluster() {
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }

    /**
     * Empty LocationListener callbacks; provider changes need no handling here.
     */
    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onStatusChanged(@NonNull String provider, int status, Bundle extras) {
    }
}

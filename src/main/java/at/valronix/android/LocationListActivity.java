/*
 * Shows hotspots from a local DataStore sorted by distance from the device's location, and
 * switches between a list, a permission screen and a location-unavailable screen. onResume checks
 * the location permission and, when it is granted, feeds the last known fix into onLocationChanged
 * and requests network and GPS updates. Each fix goes through updateSort, which sorts the held
 * hotspots and hands at most 100 of them to the RecyclerView adapter. Receivers active between
 * onResume and onPause reload the hotspots from the store when category filters change, and
 * restart location handling when permission is granted.
 */
package at.valronix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import at.valronix.android.db.DataStore;
import at.valronix.android.model.Hotspot;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class LocationListActivity extends AppCompatActivity implements
        LocationListener {
    /**
     * Age gap in milliseconds after which a new fix replaces the current one whatever its
     * accuracy.
     */
    private static final long MINUTE_IN_MILLIS = 60000L;

    private static final String FEET_TEXT = "ft";

    private static final String METERS_TEXT = "m";

    /**
     * Converts meters, the unit of Location.getAccuracy, to feet; for example 30 m accuracy shows
     * as 98ft after truncation.
     */
    private static final double METER_TO_FEET = 3.2808399;

    /**
     * Upper bound on how many of the nearest hotspots sortHotspots returns.
     */
    private static final int MAX_SIZE = 100;

    /**
     * Both providers are asked for updates at most every 1000 ms and only after 100 m of movement.
     */
    private static final long MIN_TIME = 1000;

    private static final float MIN_DISTANCE = 100;

    /**
     * Logo size codes handed to HotspotAdapter, chosen in getMetric.
     */
    private static final int LOGO_SMALL = 1;

    private static final int LOGO_MED = 2;

    /**
     * Fix that the list is sorted against; while it is null, updateSort only hides the progress
     * view.
     */
    private Location lastLocation;

    private DataStore store;

    private LocationManager locationManager;

    /**
     * Hotspots for the current filter; it starts empty and only changeData replaces it with a
     * store query.
     */
    private List<Hotspot> array;

    private ListView hotspotList;

    private ProgressBar locationBar;

    private View needsLocationLayout;

    private View listLayout;

    private View locationUnavailableLayout;

    private View btnGrantPermission;

    private View btnGoToPermissionSettings;

    private View progressView;

    private TextView fix;

    /**
     * Categories from the latest filter broadcast; changeData turns an empty array into null
     * before querying the store.
     */
    private String[] cats;

    private HotspotAdapter hotspotAdapter;

    /**
     * Ensures both receivers are registered once per resume and unregistered once per pause.
     */
    private boolean isMyListenerRegistered;

    private LocationListActivity.FilterListener filterListener;

    private LocationPermissionUpdateReceiver locationPermissionUpdateReceiver;

    private View noHotspotsFoundLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_list);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        store = new DataStore(this);
        array = new LinkedList<>();
        hotspotList = findViewById(R.id.hotspotList);
        progressView = findViewById(R.id.progress_layout);
        showProgress();

        listLayout = findViewById(R.id.listLayout);
        noHotspotsFoundLayout = findViewById(R.id.no_entries_layout);

        setUpNeedsLocationView();
        setUpLocationUnavailableView();

        // The parent must be a MainTabActivity, because the fix progress bar and accuracy text are
        // taken from it; any other parent makes these casts fail.
        locationBar = ((MainTabActivity) getParent()).getFixProgressBar();
        fix = ((MainTabActivity) getParent()).getFixTextView();

        int logoSize = getMetric();
        RecyclerView rv = findViewById(R.id.hotspots_rv);
        // Tapping a row opens that hotspot's detail screen by its uid.
        hotspotAdapter = new HotspotAdapter(HotspotAdapter.HotspotListType.LOCATION,
                logoSize, hotspot -> startDetail(hotspot.getUid()));
        rv.setAdapter(hotspotAdapter);
    }

    /**
     * Returns LOGO_MED when display density is at least 1, else LOGO_SMALL; for example density
     * 0.75 gives LOGO_SMALL.
     */
    private int getMetric() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int logoSize = LOGO_SMALL;

        if (metrics.density >= 1) {
            logoSize = LOGO_MED;
        }
        return logoSize;
    }

    private void setUpLocationUnavailableView() {
        locationUnavailableLayout = findViewById(R.id.location_unavailable_view);
        View btnLocationOption = findViewById(R.id.btn_go_to_location_settings);
        btnLocationOption.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    private void setUpNeedsLocationView() {
        needsLocationLayout = findViewById(R.id.needs_location_view);
        btnGrantPermission = findViewById(R.id.btn_grant_permission);
        btnGoToPermissionSettings = findViewById(R.id.btn_go_to_settings);
        btnGrantPermission.setOnClickListener(view -> PermissionHelper.requestLocationPermission(getParent()));
        btnGoToPermissionSettings.setOnClickListener(view -> {
            Intent myIntent = new Intent();
            myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            myIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(myIntent);
        });
    }

    /**
     * Shares the instance monitor with updateSort, so a reload and a re-sort never interleave on
     * the same array.
     */
    synchronized private void changeData() {
        showProgress();
        if (cats != null && cats.length == 0)
            cats = null;
        array = store.getAllHotspots(cats);
        updateSort();
        handleNoResults();
    }

    private void handleNoResults() {
        // Does nothing while the permission screen is shown, so the list views behind it stay
        // untouched.
        if (needsLocationLayout.getVisibility() != View.GONE) return;
        // Visibility is only flipped when the empty state actually changes, which avoids redundant
        // view updates.
        if (array.isEmpty() && noHotspotsFoundLayout.getVisibility() == View.GONE) {
            hotspotList.setVisibility(View.GONE);
            noHotspotsFoundLayout.setVisibility(View.VISIBLE);
        } else if (!array.isEmpty() && noHotspotsFoundLayout.getVisibility() == View.VISIBLE) {
            noHotspotsFoundLayout.setVisibility(View.GONE);
            hotspotList.setVisibility(View.VISIBLE);
        }
    }

    private void startDetail(String uuid) {
        Intent myIntent = new Intent(LocationListActivity.this, DetailActivity.class);
        myIntent.putExtra("uid", uuid);
        startActivity(myIntent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the list if location permission is granted, otherwise explain why it is needed
        if (PermissionHelper.isLocationPermissionGranted(this)) {
            locationPermissionGranted();
        } else {
            showNeedsLocationPermissionLayout();
        }

        // Registering here and unregistering in onPause limits both broadcasts to the time the
        // activity is in the foreground.
        if (!isMyListenerRegistered) {
            filterListener = new FilterListener();
            registerReceiver(filterListener, new IntentFilter("at.valronix.android.FILTER_UPDATED"));
            locationPermissionUpdateReceiver = new LocationPermissionUpdateReceiver();
            registerReceiver(locationPermissionUpdateReceiver, new IntentFilter("at.valronix.android.LOCATION_PERMISSION_UPDATED"));
            isMyListenerRegistered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both providers while paused; onResume requests them again through
        // locationPermissionGranted.
        locationManager.removeUpdates(this);

        if (isMyListenerRegistered) {
            unregisterReceiver(filterListener);
            unregisterReceiver(locationPermissionUpdateReceiver);
            isMyListenerRegistered = false;
        }
    }

    private void locationPermissionGranted() {
        showListLayout();
        showProgress();
        // The fix progress bar is shown only until the first fix is known.
        if (lastLocation == null)
            locationBar.setVisibility(View.VISIBLE);

        // An empty Criteria with enabledOnly false lets getBestProvider pick among all providers,
        // including disabled ones.
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(bestProvider);

        // A cached fix is processed at once so the list can be sorted before any new update
        // arrives.
        if (location != null)
            onLocationChanged(location);

        // The unavailable screen appears only when there is no cached fix and both GPS and network
        // are off; otherwise both providers are asked for updates.
        if (location == null && isNoLocationProviderEnabled()) {
            showLocationUnavailableLayout();
        } else {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        }
    }

    private boolean isNoLocationProviderEnabled() {
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showNeedsLocationPermissionLayout() {
        if (needsLocationLayout.getVisibility() == View.GONE) {
            listLayout.setVisibility(View.GONE);
            locationUnavailableLayout.setVisibility(View.GONE);
            needsLocationLayout.setVisibility(View.VISIBLE);
        }

        // When the permission is permanently denied the request dialog cannot be shown again, so
        // the settings button replaces the grant button.
        if (PermissionHelper.isLocationPermissionPermanentlyDenied(this)) {
            btnGrantPermission.setVisibility(View.GONE);
            btnGoToPermissionSettings.setVisibility(View.VISIBLE);
        } else {
            btnGoToPermissionSettings.setVisibility(View.GONE);
            btnGrantPermission.setVisibility(View.VISIBLE);
        }
    }

    private void showLocationUnavailableLayout() {
        // The list, permission and unavailable layouts are mutually exclusive; each show method
        // changes them only when its target is hidden.
        if (locationUnavailableLayout.getVisibility() == View.GONE) {
            listLayout.setVisibility(View.GONE);
            needsLocationLayout.setVisibility(View.GONE);
            locationUnavailableLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showListLayout() {
        if (listLayout.getVisibility() == View.GONE) {
            needsLocationLayout.setVisibility(View.GONE);
            locationUnavailableLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showProgress() {
        if (progressView.getVisibility() == View.GONE)
            progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (progressView.getVisibility() == View.VISIBLE)
            progressView.setVisibility(View.GONE);
    }

    synchronized private void updateSort() {
        if (lastLocation != null) {
            // Reached once a fix exists, so the waiting bar is no longer needed.
            locationBar.setVisibility(View.GONE);
            if (lastLocation.hasAccuracy()) {
                // Change format according to locale setting
                if (Locale.US.equals(Locale.getDefault())) {
                    int feetAccuracy = (int) (lastLocation.getAccuracy() * METER_TO_FEET);
                    fix.setText(feetAccuracy + FEET_TEXT);
                } else {
                    fix.setText((int) lastLocation.getAccuracy() + METERS_TEXT);
                }
            }
            hotspotAdapter.setData(sortHotspots());
        }
        // Runs even without a fix so the progress view never stays visible.
        hideProgress();
    }

    private List<Hotspot> sortHotspots() {
        // Copies the fix so every comparison in one sort measures from the same point.
        final Location l = new Location(lastLocation);

        Comparator<Hotspot> distanceComparator = (o1, o2) -> {
            boolean noLocation1 = o1.getGeoLatitude().isEmpty() || o1.getGeoLongitude().isEmpty();
            boolean noLocation2 = o2.getGeoLatitude().isEmpty() || o2.getGeoLongitude().isEmpty();
            // Hotspots with an empty latitude or longitude sort after those with coordinates,
            // since Boolean.compare puts false before true; among themselves they are ordered by
            // uid.
            if (noLocation1 || noLocation2) {
                return noLocation1 == noLocation2 ? o1.getUid().compareTo(o2.getUid()) : Boolean.compare(noLocation1, noLocation2);
            }
            Location l1 = new Location("forcalc");
            // Non-empty coordinates must parse as numbers; otherwise parseDouble throws
            // NumberFormatException out of the sort.
            l1.setLatitude(Double.parseDouble(o1.getGeoLatitude()));
            l1.setLongitude(Double.parseDouble(o1.getGeoLongitude()));

            Location l2 = new Location("forcalc");
            l2.setLatitude(Double.parseDouble(o2.getGeoLatitude()));
            l2.setLongitude(Double.parseDouble(o2.getGeoLongitude()));

            int byDistance = Float.compare(l.distanceTo(l1), l.distanceTo(l2));
            // The uid tie-break matters because TreeSet drops elements that compare as equal; two
            // hotspots at the same distance would otherwise collapse into one.
            return byDistance != 0 ? byDistance : o1.getUid().compareTo(o2.getUid());
        };

        // Inserting into the TreeSet sorts by distance and drops entries that compare as equal.
        Set<Hotspot> set = new TreeSet<>(distanceComparator);
        set.addAll(array);

        Hotspot[] values;
        // The result length is the smaller of the set size and MAX_SIZE; for example 250 hotspots
        // yield the 100 nearest, and 40 yield all 40.
        if (set.size() < MAX_SIZE) {
            values = new Hotspot[set.size()];
        } else {
            values = new Hotspot[MAX_SIZE];
        }

        int i = 0;
        for (Hotspot hotspot : set) {
            if (i >= values.length)
                break;

            values[i] = hotspot;
            i++;
        }
        // Arrays.asList returns a fixed-size list backed by the array.
        return Arrays.asList(values);
    }

    public void onLocationChanged(Location location) {
        showProgress();
        // The first fix is always taken. A later one replaces it only if it is more than a minute
        // newer, or if it is no older and more accurate within that minute. For example, a fix 30 s
        // newer with 20 m accuracy replaces one with 50 m accuracy.
        if (lastLocation == null) {
            lastLocation = location;
            // The adapter receives every accepted fix as well as the sorted list.
            hotspotAdapter.setLastLocation(location);
        } else if (location != null) {
            if (location.getTime() - lastLocation.getTime() > MINUTE_IN_MILLIS) {
                lastLocation = location;
                hotspotAdapter.setLastLocation(location);
            } else if (location.getTime() >= lastLocation.getTime()
                    && location.getAccuracy() < lastLocation.getAccuracy()) {
                lastLocation = location;
                hotspotAdapter.setLastLocation(location);
            }
        }
        // Runs even when the new fix is rejected, re-sorting against the kept fix and hiding the
        // progress view.
        updateSort();
    }

    /**
     * Provider and status changes are ignored; the unavailable screen is only re-evaluated in
     * locationPermissionGranted.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the store opened in onCreate.
        store.close();
    }

    protected class FilterListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("at.valronix.android.FILTER_UPDATED")) {
                String[] cats = intent.getStringArrayExtra("FILTER_CATS");
                // A broadcast without the FILTER_CATS extra leaves the current filter and list
                // unchanged.
                if (cats != null) {
                    LocationListActivity.this.cats = cats;
                    changeData();
                }
            }
        }
    }

    protected class LocationPermissionUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Permission is checked again instead of trusting the broadcast; when granted this
            // switches to the list and starts location updates.
            if (intent.getAction().equals("at.valronix.android.LOCATION_PERMISSION_UPDATED")
                    && PermissionHelper.isLocationPermissionGranted(LocationListActivity.this)) {
                locationPermissionGranted();
            }
        }
    }
}

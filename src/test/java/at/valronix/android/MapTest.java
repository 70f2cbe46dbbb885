/*
 * Robolectric tests of the map: the clustered markers on the map tab and what tapping them opens,
 * the detail screen's big map button leading back to the map tab on one hotspot, and the large
 * landscape layout that shows the map beside the tabs and follows a location fix. Each test starts
 * the app through TestApp.startMain, then waits with Device.idleUntil for the map and its markers
 * before reading them. Single-hotspot markers carry their Hotspot as tag and are found by uid,
 * while a cluster marker carries no tag.
 */
package at.valronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import at.valronix.android.model.Hotspot;
import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Markers appear only after the tab has started, so this waits until the view has a map with
     * at least one marker and returns that map.
     */
    private static GoogleMap map(Activity screen) {
        ValronixMapView view = screen.findViewById(R.id.mapview);
        Device.idleUntil(() -> view.getMap() != null && !view.getMap().getMarkers().isEmpty());
        return view.getMap();
    }

    /**
     * Linear search by the uid of the tagged Hotspot; returns null when no single marker has it,
     * for example while that hotspot is still inside a cluster.
     */
    private static Marker marker(GoogleMap map, String uid) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof Hotspot && ((Hotspot) marker.getTag()).getUid().equals(uid)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * The first untagged marker, taken as a cluster; get() throws NoSuchElementException if every
     * marker is tagged.
     */
    private static Marker cluster(GoogleMap map) {
        return map.getMarkers().stream().filter(marker -> marker.getTag() == null).findFirst().get();
    }

    /** The hotspots that the markers show once all stand for a single hotspot. */
    private static Set<String> hotspotMarkers(GoogleMap map) {
        // Waits until no cluster marker is left, since the cast below needs every tag to be a
        // Hotspot.
        Device.idleUntil(() -> map.getMarkers().stream().allMatch(marker -> marker.getTag() instanceof Hotspot));
        Set<String> uids = new HashSet<>();
        map.getMarkers().forEach(marker -> uids.add(((Hotspot) marker.getTag()).getUid()));
        return uids;
    }

    @Test
    public void mapTabClustersHotspotsAndOpensTheirRouteAndDetail() throws Exception {
        MainTabActivity main = TestApp.startMain();
        Activity tab = TestApp.selectTab(main, R.id.action_map);
        GoogleMap map = map(tab);
        // No fix: Vienna at overview zoom, where its hotspots form one cluster beside Mödling's.
        assertEquals(10, map.getCameraPosition().zoom, 0);
        // Two markers: the Vienna cluster and h8, which stands alone.
        assertEquals(2, map.getMarkers().size());
        assertNotNull(marker(map, "h8"));

        // Tapping the cluster must zoom in far enough to split it into single markers.
        map.tapMarker(cluster(map));
        assertTrue(map.getCameraPosition().zoom > 10);
        // Every hotspot with a location; h6 has none.
        assertEquals(new HashSet<>(Arrays.asList("h1", "h2", "h3", "h4", "h5", "h8")), hotspotMarkers(map));

        View route = tab.findViewById(R.id.route_to_fab);
        // The route button stays hidden until a single hotspot is selected.
        assertEquals(View.GONE, route.getVisibility());
        map.tapMarker(marker(map, "h3"));
        Device.idleUntil(() -> route.getVisibility() == View.VISIBLE);
        assertEquals("Stadtpark Kursalon", TestApp.text(map.getInfoWindowView(), R.id.info_name));
        // The address is street1, then postal code and city on a second line.
        assertEquals("Parkring 1\n1010 Wien", TestApp.text(map.getInfoWindowView(), R.id.info_address));
        route.performClick();
        Intent directions = shadowOf(tab).getNextStartedActivity();
        // The directions link takes the selected hotspot's coordinates as the destination.
        assertEquals("https://maps.google.com/maps?daddr=48.2046,16.3795", directions.getDataString());

        // Tapping the info window opens the detail screen and passes the hotspot's uid.
        map.tapInfoWindow();
        Intent detail = shadowOf(tab).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("h3", detail.getStringExtra("uid"));
    }

    @Test
    public void detailBigMapButtonOpensTheMapTabOnTheHotspot() throws Exception {
        MainTabActivity main = TestApp.startMain();
        // The test expects row 1 of the postal code tab to be h3, as the assertions below show.
        DetailActivity detail = TestApp.openDetail(TestApp.selectTab(main, R.id.action_zip), 1);
        detail.findViewById(R.id.big_map).performClick();
        Intent bigMap = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), bigMap.getComponent().getClassName());

        // The big map intent goes to the main activity that is already running.
        Device.deliver(main, bigMap);
        assertEquals("map", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        Activity tab = TestApp.currentTab(main);
        GoogleMap map = map(tab);
        Device.idleUntil(() -> marker(map, "h3") != null && marker(map, "h3").isInfoWindowShown());
        assertEquals(new LatLng(48.2046, 16.3795), map.getCameraPosition().target);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.route_to_fab).getVisibility());
        // The uid is cleared once the map has used it, so a later resume does not jump back to the
        // map.
        assertEquals("", main.getDetailUID());

        // On another tab, a return to the screen stays there.
        TestApp.selectTab(main, R.id.action_near);
        // Pausing and resuming stands for leaving the screen and returning to it.
        Device.controller(main).pause().resume();
        assertEquals("near", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeLandscapeScreenShowsTheMapBesideTheTabsAndFollowsTheFix() throws Exception {
        // Location is granted before the start, so the map can follow a fix.
        TestApp.grantLocation();
        MainTabActivity main = TestApp.startMain();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // With the map beside the tabs, the tab widget has three tabs rather than the four of
        // StartTest.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        GoogleMap map = map(main);
        // Before any fix, the camera sits at this starting target.
        assertEquals(new LatLng(48.20676, 16.360869), map.getCameraPosition().target);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2200);
        fix.setLongitude(16.3700);
        // The simulated fix reaches the registered location listeners.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Device.idleUntil(() -> true);
        assertEquals(new LatLng(48.2200, 16.3700), map.getCameraPosition().target);
        // The camera moves to the fix at zoom 15.
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }
}

/*
 * Robolectric tests for the near, postal-code and city tabs of MainTabActivity and for the
 * category filter. They cover ordering by distance from simulated GPS readings, with the reading's
 * accuracy shown in metres or feet by locale, and the near tab's screens for a missing permission
 * and for no location provider. They also cover ordering and type-to-filter search on the
 * postal-code and city tabs, and a category choice that limits the tabs and is cleared again. Rows
 * are read through TestApp.rows as strings of the form "name|street|postal code and
 * city|distance".
 */
package at.valronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import at.valronix.android.db.DataStore;
import at.valronix.android.model.Hotspot;
import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Builds a GPS reading at the given latitude and a longitude of 16.3750, with the given
     * accuracy and time. The elapsed-realtime value is the time in milliseconds times 1_000_000,
     * so 100_000 ms becomes 100_000_000_000 ns, and a later call with a larger time is the newer
     * reading.
     */
    private static void fix(Activity near, double latitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(16.3750);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf((LocationManager) near.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Device.idleUntil(() -> true);
    }

    /**
     * Keeps the text before the first '|': "Augarten Porzellanhof|Obere Augartenstraße 1|…" gives
     * "Augarten Porzellanhof".
     */
    private static List<String> names(Activity tab) {
        return TestApp.rows(tab).stream().map(row -> row.substring(0, row.indexOf('|'))).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void nearTabListsByDistanceWithTheFixAccuracy() throws Exception {
        TestApp.grantLocation();
        // The UK locale gives metres for the accuracy text; the US locale is set later for feet.
        Locale.setDefault(Locale.UK);
        MainTabActivity main = TestApp.startMain();
        // A second café in the same building as h1, so that two hotspots stand at one distance.
        DataStore store = new DataStore(main);
        // The copy keeps h1's coordinates and gets a new uid and name, so two hotspots stand at
        // the same distance.
        Hotspot twin = store.getHotspot("h1");
        twin.uid = "h0";
        twin.name = "Café Herrengasse Hof";
        store.addHotspots(Collections.singletonList(twin));
        // The near tab is selected again after the store changed, going by way of the postal-code
        // tab.
        TestApp.selectTab(main, R.id.action_zip);
        Activity near = TestApp.selectTab(main, R.id.action_near);
        // At latitude 48.2240 the nearest hotspot is Augarten Porzellanhof, 43 m away; the twin
        // and h1 follow it side by side at one distance.
        fix(near, 48.2240, 30, 100_000);
        assertEquals(Arrays.asList("Augarten Porzellanhof", "Café Herrengasse Hof", "Café Herrengasse", "Stadtpark Kursalon",
                "Café Gumpendorf", "Stadtbücherei Urban-Loritz-Platz", "Bücherei Mödling", "Bücherei Floridsdorf"), names(near));
        // Under 1000 m the distance is a whole number of metres with " m", and it fills the fourth
        // field that the other tabs leave empty.
        assertEquals("Augarten Porzellanhof|Obere Augartenstraße 1|1020 Wien|43 m", TestApp.rows(near).get(0));
        assertEquals("30m", TestApp.text(main.getWindow().getDecorView(), R.id.fixradius));

        Locale.setDefault(Locale.US);
        fix(near, 48.2260, 20, 110_000);
        // An accuracy of 20 m is about 65.6 ft and is shown as "65ft".
        assertEquals("65ft", TestApp.text(main.getWindow().getDecorView(), R.id.fixradius));

        // Only favourites, and there are none yet.
        TestApp.clickMenu(main, R.id.action_filter);
        // Takes the intent that the filter menu started; Device.launch then creates the category
        // screen from it.
        Intent request = shadowOf(main).getNextStartedActivity();
        Activity categories = Device.launch(request);
        ((ListView) categories.findViewById(R.id.category_list)).setItemChecked(0, true);
        categories.findViewById(R.id.category_ok).performClick();
        // Hands the category screen's result back to the main activity as if that screen had
        // returned.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        Device.idleUntil(() -> true);
        assertEquals(View.VISIBLE, near.findViewById(R.id.no_entries_layout).getVisibility());
    }

    @Test
    public void nearTabAsksForThePermissionOrItsSettings() throws Exception {
        // With the rationale flag set, the near tab offers the grant button and hides the settings
        // button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainTabActivity main = TestApp.startMain();
        Activity near = TestApp.currentTab(main);
        assertEquals(View.VISIBLE, near.findViewById(R.id.needs_location_view).getVisibility());
        assertEquals(View.VISIBLE, near.findViewById(R.id.btn_grant_permission).getVisibility());
        assertEquals(View.GONE, near.findViewById(R.id.btn_go_to_settings).getVisibility());
        near.findViewById(R.id.btn_grant_permission).performClick();
        // The grant button asks for ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // After a permanent denial only the app settings are offered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        TestApp.selectTab(main, R.id.action_zip);
        near = TestApp.selectTab(main, R.id.action_near);
        // With the rationale flag cleared, the near tab shown again offers only the app-settings
        // button.
        assertEquals(View.VISIBLE, near.findViewById(R.id.btn_go_to_settings).getVisibility());
        near.findViewById(R.id.btn_go_to_settings).performClick();
        Intent settings = shadowOf(near).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package.
        assertEquals("package:at.valronix.android", settings.getDataString());
    }

    @Test
    public void nearTabShowsWhenNoLocationCanBeHad() throws Exception {
        TestApp.grantLocation();
        MainTabActivity main = TestApp.startMain();
        Activity near = TestApp.currentTab(main);
        LocationManager locations = (LocationManager) near.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network off, the unavailable view replaces the list.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TestApp.selectTab(main, R.id.action_zip);
        near = TestApp.selectTab(main, R.id.action_near);
        assertEquals(View.VISIBLE, near.findViewById(R.id.location_unavailable_view).getVisibility());
        assertEquals(View.GONE, near.findViewById(R.id.listLayout).getVisibility());
    }

    @Test
    public void zipAndCityTabsSortAndSearch() throws Exception {
        MainTabActivity main = TestApp.startMain();
        Activity zip = TestApp.selectTab(main, R.id.action_zip);
        // Rows come in postal-code order, and the distance field stays empty because this is not a
        // LOCATION list.
        assertEquals(Arrays.asList("Café Herrengasse|Herrengasse 14|1010 Wien|", "Stadtpark Kursalon|Parkring 1|1010 Wien|",
                "Augarten Porzellanhof|Obere Augartenstraße 1|1020 Wien|", "Café Gumpendorf|Gumpendorfer Straße 11|1060 Wien|",
                "Stadtbücherei Urban-Loritz-Platz|Urban-Loritz-Platz 2a|1070 Wien|", "Bücherei Floridsdorf|Angerer Straße 14|1210 Wien|",
                "Bücherei Mödling|Hauptstraße 1|2340 Mödling|"), TestApp.rows(zip));

        // The toolbar's search opens the keyboard over the list, and typing filters it.
        TestApp.clickMenu(main, R.id.action_search);
        InputMethodManager keyboard = (InputMethodManager) zip.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The search menu item shows the soft keyboard.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        ListView typing = zip.findViewById(R.id.hotspotList);
        // Typing "1010" leaves only the two hotspots with that postal code.
        typing.setFilterText("1010");
        Device.idleUntil(() -> TestApp.rows(zip).size() == 2);
        assertEquals(Arrays.asList("Café Herrengasse", "Stadtpark Kursalon"), names(zip));
        typing.setFilterText("nowhere");
        Device.idleUntil(() -> TestApp.rows(zip).isEmpty());
        // When no row matches, the empty view shows and the RecyclerView is hidden.
        assertEquals(View.VISIBLE, zip.findViewById(R.id.no_entries_layout).getVisibility());
        assertEquals(View.GONE, zip.findViewById(R.id.hotspots_rv).getVisibility());

        Activity city = TestApp.selectTab(main, R.id.action_city);
        // City order puts Mödling before Wien, and within Wien the rows follow postal code.
        assertEquals(Arrays.asList("Bücherei Mödling", "Café Herrengasse", "Stadtpark Kursalon", "Augarten Porzellanhof",
                "Café Gumpendorf", "Stadtbücherei Urban-Loritz-Platz", "Bücherei Floridsdorf"), names(city));
        typing = city.findViewById(R.id.hotspotList);
        // The lower-case "bücherei" also matches "Bücherei" and "Stadtbücherei", so matching
        // ignores case and finds text inside a name.
        typing.setFilterText("bücherei");
        Device.idleUntil(() -> TestApp.rows(city).size() == 3);
        assertEquals(Arrays.asList("Bücherei Mödling", "Stadtbücherei Urban-Loritz-Platz", "Bücherei Floridsdorf"), names(city));
    }

    @Test
    public void categoryFilterFromTheToolbarLimitsEveryTab() throws Exception {
        MainTabActivity main = TestApp.startMain();
        Activity zip = TestApp.selectTab(main, R.id.action_zip);
        // h2 becomes a favourite before the filter opens, so the Favourites row has a match.
        new DataStore(main).addFav("h2");

        TestApp.clickMenu(main, R.id.action_filter);
        Intent request = shadowOf(main).getNextStartedActivity();
        // With no filter chosen yet, the request carries an empty array rather than no extra.
        assertEquals(0, request.getStringArrayExtra("CAT_IDS").length);
        Activity categories = Device.launch(request);
        ListView list = categories.findViewById(R.id.category_list);
        assertEquals("Favourites", list.getItemAtPosition(0));
        assertEquals("Park", list.getItemAtPosition(3));
        list.setItemChecked(0, true);
        list.setItemChecked(3, true);
        categories.findViewById(R.id.category_ok).performClick();
        Intent result = shadowOf(categories).getResultIntent();
        // The uids of rows 0 and 3 come back in row order.
        assertEquals(Arrays.asList("F", "3"), Arrays.asList(result.getStringArrayExtra("CAT_IDS")));

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        Device.idleUntil(() -> true);
        // With Favourites and Park checked, the postal-code tab keeps four of its seven rows,
        // still in postal-code order.
        assertEquals(Arrays.asList("Stadtpark Kursalon", "Augarten Porzellanhof", "Café Gumpendorf", "Stadtbücherei Urban-Loritz-Platz"),
                names(zip));
        Activity city = TestApp.selectTab(main, R.id.action_city);
        // The city tab is limited by the same choice.
        assertEquals(4, names(city).size());

        // The filter opens again with that choice; nothing checked clears it.
        TestApp.clickMenu(main, R.id.action_filter);
        request = shadowOf(main).getNextStartedActivity();
        categories = Device.launch(request);
        list = categories.findViewById(R.id.category_list);
        // The screen reopens with the earlier choice checked.
        assertTrue(list.isItemChecked(0) && list.isItemChecked(3) && !list.isItemChecked(1));
        // Clearing every row returns an empty array, which removes the filter, so all seven
        // hotspots come back.
        list.clearChoices();
        categories.findViewById(R.id.category_ok).performClick();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        Device.idleUntil(() -> true);
        assertEquals(7, names(city).size());
    }
}

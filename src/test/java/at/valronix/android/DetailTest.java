/*
 * Robolectric tests of DetailActivity, opened from rows of the postal-code tab. They check the
 * hotspot's texts, its two status lines, its map marker and zoom, and the route intent. They also
 * check the status shown for an online, an offline and an unknown hotspot, the favourite toggle
 * and its menu title, and that the refresh button runs an update and shows the new date.
 */
package at.valronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import at.valronix.android.db.DataStore;
import at.valronix.android.model.Hotspot;
import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Joins both status lines with "|" so that one assertion covers them, for example "Online|Free
     * Wi-Fi until 22:00".
     */
    private static String status(Activity detail) {
        View screen = detail.getWindow().getDecorView();
        return TestApp.text(screen, R.id.detailstatus1) + "|" + TestApp.text(screen, R.id.detailstatus2);
    }

    @Test
    public void detailShowsTheHotspotItsLiveStatusAndItsMap() throws Exception {
        // Row 0 is the first hotspot in postal-code order.
        DetailActivity detail = TestApp.openDetail(TestApp.selectTab(TestApp.startMain(), R.id.action_zip), 0);
        View screen = detail.getWindow().getDecorView();
        assertEquals("Café Herrengasse", TestApp.text(screen, R.id.detail_name));
        assertEquals("Herrengasse 14", TestApp.text(screen, R.id.detail_streets));
        assertEquals("1010 Wien", TestApp.text(screen, R.id.detail_city));
        assertEquals("info@cafe-herrengasse.example", TestApp.text(screen, R.id.detail_email));
        assertEquals("+43 1 5333764", TestApp.text(screen, R.id.detail_phone));
        assertEquals("https://cafe-herrengasse.example", TestApp.text(screen, R.id.detail_url));
        assertEquals("Category: Coffee house", TestApp.text(screen, R.id.detail_cat));
        assertEquals("Online|Free Wi-Fi until 22:00", status(detail));

        GoogleMap map = ((ValronixMapView) detail.findViewById(R.id.mapviewdetail)).getMap();
        assertEquals(new LatLng(48.2104, 16.3654), map.getMarkers().get(0).getPosition());
        // Zoom is compared with a delta of 0, so it must be exactly 17.
        assertEquals(17, map.getCameraPosition().zoom, 0);
        detail.findViewById(R.id.routeto).performClick();
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("https://maps.google.com/maps?daddr=48.2104,16.3654", route.getDataString());
    }

    @Test
    public void statusShowsOnlineOfflineAndNoConnection() throws Exception {
        MainTabActivity main = TestApp.startMain();
        // toHotspot fills every key missing here with "", so this hotspot has no coordinates. Its
        // postal code 1000 sorts ahead of the 1010 rows, so it becomes row 0 of the postal-code
        // tab, which is why row 0 expects the no-connection text and the other rows move down by
        // one.
        JSONObject unknown = new JSONObject().put("uid", "h99").put("name", "Unbekannt").put("postalCode", "1000").put("categories", "");
        new DataStore(main).addHotspots(Collections.singletonList(Hotspot.toHotspot(unknown)));
        Activity zip = TestApp.selectTab(main, R.id.action_zip);
        assertEquals("Online|Available during opening hours", status(TestApp.openDetail(zip, 5)));
        assertEquals("Offline|Please try a hotspot nearby.", status(TestApp.openDetail(zip, 2)));
        assertEquals("No connection|Please wait…", status(TestApp.openDetail(zip, 0)));
    }

    @Test
    public void favouriteTogglesAndRefreshUpdates() throws Exception {
        DetailActivity detail = TestApp.openDetail(TestApp.selectTab(TestApp.startMain(), R.id.action_zip), 0);
        DataStore store = new DataStore(detail);
        MaterialToolbar toolbar = detail.findViewById(R.id.toolbar);
        MenuItem favourite = toolbar.getMenu().findItem(R.id.action_favorite);
        // The same MenuItem is read after each click, so its title must change in place.
        TestApp.clickMenu(detail, R.id.action_favorite);
        assertTrue(store.isFav("h1"));
        assertEquals("Remove favourite", favourite.getTitle().toString());
        TestApp.clickMenu(detail, R.id.action_favorite);
        assertFalse(store.isFav("h1"));
        assertEquals("Favourite", favourite.getTitle().toString());

        // Seeds "old" so that the assertion below can tell that the update wrote a new date.
        detail.getSharedPreferences("UPDATEPREF", 0).edit().putString("DATE", "old").apply();
        detail.findViewById(R.id.update_detail).performClick();
        View spinner = detail.findViewById(R.id.update_progress_detail);
        // The spinner must show right after the click, before the background update finishes.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Waits for both the hidden spinner and the cleared running flag, so the update's
        // completion step has run.
        Device.idleUntil(() -> spinner.getVisibility() == View.GONE && !TestApp.updateRunning());
        String date = detail.getSharedPreferences("UPDATEPREF", 0).getString("DATE", null);
        // A failed update keeps the stored date, so this also proves that the update succeeded.
        assertFalse("old".equals(date));
        assertEquals(date, TestApp.text(detail.getWindow().getDecorView(), R.id.updated_detail));
    }
}

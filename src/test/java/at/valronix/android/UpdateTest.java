/*
 * Robolectric tests of HotspotService against the running API: a first load with a skipped
 * duplicate start, an update with changes and deletions triggered from the update bar, and a
 * failed update. Each test reads the update preferences by their literal file and key names and
 * counts finished updates by the service's broadcast, which it sends whether or not the update
 * worked.
 */
package at.valronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import at.valronix.android.db.DataStore;
import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The same preferences file the service writes, read by its literal name.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UPDATEPREF", 0);
    }

    @Test
    public void firstLoadAddsEverythingTheApiHas() throws Exception {
        // The app itself is not started here, so since is still null and the service does a first
        // load.
        ApiStandIn.start();
        Intent automatic = new Intent(RuntimeEnvironment.getApplication(), HotspotService.class);
        // An automatic start while an update runs is skipped.
        RuntimeEnvironment.getApplication().startService(automatic);
        // This second start arrives while the first runs and has no USERGEN extra, so it is
        // skipped; that is why only one broadcast is expected.
        RuntimeEnvironment.getApplication().startService(automatic);
        // The default is true, so a missing key does not count as finished.
        Device.idleUntil(() -> !TestApp.updateRunning() && !prefs().getBoolean("UPDATEING", true));
        assertEquals(1, updates());
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        // Seven hotspots, h6 among them: Hotspot.toHotspot stores a JSON null or missing key as
        // "", and the test expects an empty latitude for h6.
        assertEquals(7, store.getAllHotspots().size());
        assertEquals(",1,3,", store.getHotspot("h4").getCategories());
        assertEquals("", store.getHotspot("h6").getGeoLatitude());
        // Favourites and the three categories that are not deleted.
        assertEquals(4, store.getCategories(DataStore.ORDER_CAT_EN).length);
        // Only the day part of the since value from the answer is compared.
        assertEquals("2026-11-20", store.getValue(DataStore.META_SINCE).substring(0, 10));

        // The user's start always runs.
        RuntimeEnvironment.getApplication().startService(automatic);
        // The automatic start runs, since no update is running now, and the user's start runs
        // beside it, which gives three broadcasts in all.
        RuntimeEnvironment.getApplication().startService(new Intent(automatic).putExtra("USERGEN", true));
        Device.idleUntil(() -> updates() == 3 && !TestApp.updateRunning());
    }

    /**
     * Each finished update sends one broadcast with this action, whether it worked or failed.
     */
    private static long updates() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "ACTION_VALRONIX_HOTSPOTS_UPDATED".equals(intent.getAction())).count();
    }

    @Test
    public void updateBarBringsChangesAndDeletions() throws Exception {
        MainTabActivity main = TestApp.startMain();
        Path data = ApiStandIn.data();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        JSONArray hotspots = json.getJSONArray("hotspots");
        // The first hotspot gets a new name and a later modified time, and the second is marked
        // deleted; the test expects the next request to report both.
        hotspots.getJSONObject(0).put("name", "Café Herrengasse Neu").put("modified", "2026-12-01T09:00:00+0100");
        hotspots.getJSONObject(1).put("deleted", "2026-12-01T09:00:00+0100");
        Files.write(data, json.toString().getBytes(StandardCharsets.UTF_8));
        // A known old date, so the test can tell that a successful update replaced it.
        prefs().edit().putString("DATE", "old").apply();

        main.findViewById(R.id.update_bar).performClick();
        View progress = main.findViewById(R.id.updateprogress);
        // The progress view shows as soon as the bar is clicked.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Device.idleUntil(() -> progress.getVisibility() == View.GONE && !TestApp.updateRunning());
        DataStore store = new DataStore(main);
        assertEquals("Café Herrengasse Neu", store.getHotspot("h1").getName());
        // h2 is the second entry of the data file, so it is the one deleted.
        assertNull(store.getHotspot("h2"));
        assertEquals("2026-12-01", store.getValue(DataStore.META_SINCE).substring(0, 10));
        String date = prefs().getString("DATE", null);
        assertFalse("old".equals(date));
        assertEquals(date, TestApp.text(main.getWindow().getDecorView(), R.id.updated));
    }

    @Test
    public void failedUpdateKeepsTheDataAndEndsTheSpinner() throws Exception {
        MainTabActivity main = TestApp.startMain();
        DataStore store = new DataStore(main);
        String since = store.getValue(DataStore.META_SINCE);
        String date = prefs().getString("DATE", null);
        // The body is no longer JSON: the tokener does not return a JSONObject, the cast throws,
        // and update() returns false.
        Files.write(ApiStandIn.data(), "not json".getBytes(StandardCharsets.UTF_8));

        main.findViewById(R.id.update).performClick();
        View progress = main.findViewById(R.id.updateprogress);
        Device.idleUntil(() -> progress.getVisibility() == View.GONE && !TestApp.updateRunning());
        // A failed update leaves since, the hotspots, the updating flag and the shown date as they
        // were.
        assertEquals(since, store.getValue(DataStore.META_SINCE));
        assertEquals(7, store.getAllHotspots().size());
        assertFalse(prefs().getBoolean("UPDATEING", true));
        assertEquals(date, TestApp.text(main.getWindow().getDecorView(), R.id.updated));
    }
}

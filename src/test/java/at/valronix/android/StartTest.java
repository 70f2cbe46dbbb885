/*
 * One Robolectric test that walks through a start: the bundled hotspots after the first update, a
 * second WelcomeActivity start that keeps the existing database, the four tabs and their toolbar
 * state, and teardown with the main screen.
 */
package at.valronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import at.valronix.android.db.DataStore;
import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCopiesTheDatabaseOnceUpdatesItAndOpensTheTabs() throws Exception {
        MainTabActivity main = TestApp.startMain();
        // A second store on the same database the app uses.
        DataStore store = new DataStore(main);
        // The bundled hotspots, brought up to date by the first update.
        assertEquals("Stadtpark Kursalon", store.getHotspot("h3").getName());
        assertNotNull(store.getHotspot("h5"));
        assertNull(store.getHotspot("h7"));
        // The updated label shows the date the service saved in the update preferences.
        assertEquals(main.getSharedPreferences("UPDATEPREF", 0).getString("DATE", null),
                TestApp.text(main.getWindow().getDecorView(), R.id.updated));

        // A later start keeps the database that is there.
        store.addFav("h1");
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // WelcomeActivity finishes itself once it has handed over.
        Device.idleUntil(welcome::isFinishing);
        assertTrue(new DataStore(main).isFav("h1"));

        TabHost tabs = main.findViewById(android.R.id.tabhost);
        MaterialToolbar toolbar = main.findViewById(R.id.toolbar);
        int[] items = {R.id.action_zip, R.id.action_city, R.id.action_map, R.id.action_near};
        String[] tags = {"zip", "city", "map", "near"};
        Class<?>[] screens = {PostalCodeActivity.class, CityNameActivity.class, MapsActivity.class, LocationListActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i], TestApp.selectTab(main, items[i]).getClass());
            assertEquals(tags[i], tabs.getCurrentTabTag());
            // The first two tabs are lists, with the search item visible and the fix bar hidden;
            // map and near are the other way round.
            boolean list = i < 2;
            assertEquals(list, toolbar.getMenu().findItem(R.id.action_search).isVisible());
            assertEquals(list ? View.GONE : View.VISIBLE, main.findViewById(R.id.fixbar).getVisibility());
        }
        assertFalse(main.isFinishing());

        // The tabs end with the screen.
        Activity near = TestApp.currentTab(main);
        // Destroying the main screen must also destroy its tab activities.
        Device.controller(main).pause().stop().destroy();
        assertTrue(near.isDestroyed());
    }
}

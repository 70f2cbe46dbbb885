package at.valronix.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.host.Device;
import stubs.host.Launcher;

/** Starts the app as a user would and reads what its screens show. */
@SuppressWarnings("unchecked")
final class TestApp {
    private TestApp() {
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts from WelcomeActivity with the API stand-in and waits for the first update. */
    static MainTabActivity startMain() throws Exception {
        ApiStandIn.start();
        MainTabActivity main = (MainTabActivity) Launcher.startApp();
        Device.idleUntil(() -> !updateRunning());
        while (Device.nextStartedActivity() != null) {
            // The permission request of the start is not what a test looks for.
        }
        return main;
    }

    static boolean updateRunning() {
        return ReflectionHelpers.getStaticField(HotspotService.class, "updateRunning");
    }

    static Activity currentTab(MainTabActivity main) {
        LocalActivityManager tabs = ReflectionHelpers.getField(main, "activityManager");
        return tabs.getCurrentActivity();
    }

    /**
     * Taps an item of the bottom navigation and returns the tab's activity, once the update that a
     * list tab starts has ended.
     */
    static Activity selectTab(MainTabActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(item);
        Device.idleUntil(() -> !updateRunning());
        return currentTab(main);
    }

    static void clickMenu(Activity activity, int itemId) {
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        Device.idleUntil(() -> true);
    }

    /** The name, street and place of each row in the tab's list, in their order, as bound. */
    static List<String> rows(Activity tab) {
        RecyclerView list = tab.findViewById(R.id.hotspots_rv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            rows.add(text(row, R.id.item_name) + "|" + text(row, R.id.item_street) + "|"
                    + text(row, R.id.item_city) + "|" + text(row, R.id.item_distance));
        }
        return rows;
    }

    /** The view of one row, as the adapter binds it. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Taps the row of a list tab and opens the detail screen that the tap starts. */
    static DetailActivity openDetail(Activity tab, int row) {
        row(tab.findViewById(R.id.hotspots_rv), row).performClick();
        DetailActivity detail = (DetailActivity) Device.launch(Device.nextStartedActivity());
        View status = detail.findViewById(R.id.detailstatusprogress);
        Device.idleUntil(() -> status.getVisibility() == View.GONE);
        return detail;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

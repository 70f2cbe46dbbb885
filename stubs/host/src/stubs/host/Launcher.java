// Host adaptation for Robolectric, not app code: the device's launcher. See stubs/README.md.
package stubs.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.nio.file.Paths;

import at.valronix.android.R;
import at.valronix.android.WelcomeActivity;
import stubs.api.HotspotApiServer;

/**
 * Starts the app as a tap on its launcher icon would: WelcomeActivity first, then whatever it
 * opens. It brings up the API stand-in over stubs/api/data.json unless one already runs, lets the
 * update finish and prints what the main screen shows. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        HotspotApiServer api = null;
        try {
            api = HotspotApiServer.start(Paths.get("stubs/api/data.json"), 443);
        } catch (BindException e) {
            System.out.println("Port 443 is taken: using the API stand-in that runs there.");
        }
        try {
            Activity main = startApp();

            TabHost tabs = main.findViewById(android.R.id.tabhost);
            System.out.println("Screen: " + main.getClass().getSimpleName() + ", tab: " + tabs.getCurrentTabTag());
            System.out.println(text(main, R.id.last_update) + " " + text(main, R.id.updated));

            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.action_zip);
            Device.idleUntil(() -> rows(tabs) != null && rows(tabs).getChildCount() > 0);
            RecyclerView rows = rows(tabs);
            System.out.println("Tab: " + tabs.getCurrentTabTag() + ", " + rows.getChildCount() + " of "
                    + rows.getAdapter().getItemCount() + " rows on screen:");
            for (int i = 0; i < rows.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) rows.getChildAt(i);
                System.out.println("  " + text(row, R.id.item_name) + " | " + text(row, R.id.item_street)
                        + " | " + text(row, R.id.item_city));
            }
        } finally {
            if (api != null) {
                api.stop();
            }
        }
    }

    /**
     * Taps the launcher icon: WelcomeActivity opens the screen it starts, and the first update's
     * spinner ends. Returns that screen.
     */
    public static Activity startApp() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Device.idleUntil(welcome::isFinishing);
        Activity main = Device.launch(Device.nextStartedActivity());
        View progress = main.findViewById(R.id.updateprogress);
        Device.idleUntil(() -> progress.getVisibility() != View.VISIBLE);
        return main;
    }

    private static RecyclerView rows(TabHost tabs) {
        return tabs.getCurrentView() == null ? null : tabs.getCurrentView().findViewById(R.id.hotspots_rv);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}

package at.valronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCopiesDatabaseUpdatesAndOpensMainScreen() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ApiStandIn.start();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Device.idleUntil(welcome::isFinishing);
        Intent main = Device.nextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        MainTabActivity activity = (MainTabActivity) Device.launch(main);
        TextView updated = activity.findViewById(R.id.updated);
        Device.idleUntil(() -> !updated.getText().toString().isEmpty());
        System.out.println("updated: " + updated.getText());
        assertTrue(activity.getDatabasePath("valronixHotspotDatabase").exists());
    }
}

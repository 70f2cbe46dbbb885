/*
 * Robolectric tests of the drawer, the hotspot wish form and the location permission flow of the
 * main screen. The helpers click a drawer row or the form's send item and return the intent that
 * click started, null when nothing started, and read the message of the latest dialog.
 */
package at.valronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The view is null and the position doubles as the row id.
     */
    private static Intent drawerItem(MainTabActivity main, int position) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Returns null when the latest dialog has been closed.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /**
     * A null result means the form refused to send and showed a dialog instead.
     */
    private static Intent send(Activity form) {
        TestApp.clickMenu(form, R.id.action_send);
        return shadowOf(form).getNextStartedActivity();
    }

    @Test
    public void wishFormNeedsNameAndCityWarnsAndSendsTheMail() throws Exception {
        MainTabActivity main = TestApp.startMain();
        // Drawer row 1 opens the wish form, which Device.launch then starts.
        Activity form = Device.launch(drawerItem(main, 1));
        assertEquals(RequestActivity.class, form.getClass());

        // With the form empty, nothing is sent and an error dialog asks for the two required
        // fields.
        assertNull(send(form));
        assertEquals("Please fill in the name and the city.", dialogMessage());
        // Dismissed so that the next dialogMessage reads the following dialog and not this one.
        ShadowDialog.getLatestDialog().dismiss();

        type(form, R.id.reqname, "Bücherei Hietzing");
        type(form, R.id.reqcity, "Wien");
        // Name and city alone still start nothing at first: a warning about the optional fields
        // comes first.
        assertNull(send(form));
        assertEquals("Contact, phone and website help us a lot. Send anyway?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idleUntil(() -> true);
        // The started intent carries the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Empty optional fields still appear, each label followed by nothing.
        assertEquals("I wish for a hotspot at this place:\n\nName: Bücherei Hietzing\nAddress: \nCity: Wien\nContact: \nPhone: \nWebsite: ",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        type(form, R.id.reqcontact, "Anna");
        type(form, R.id.reqtel, "+43 1 000");
        type(form, R.id.reqweb, "https://hietzing.example");
        // With all fields filled, no warning appears and send starts the mail at once.
        mail = send(form).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Contact: Anna\nPhone: +43 1 000\nWebsite: https://hietzing.example"));
        // The recipient is the first entry of EXTRA_EMAIL.
        assertEquals("requests@hotspots.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void drawerOpensTheSocialAndPrivacyLinks() throws Exception {
        MainTabActivity main = TestApp.startMain();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Rows 2 to 4 open the social pages as web links.
        assertEquals("https://www.facebook.com/sample.hotspots", drawerItem(main, 2).getDataString());
        assertEquals("https://twitter.com/samplehotspots", drawerItem(main, 3).getDataString());
        assertEquals("https://www.instagram.com/sample.hotspots/", drawerItem(main, 4).getDataString());
        // Once the social app's package is installed, the same row opens an app link in its place.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(main.getPackageManager()).installPackage(twitter);
        assertEquals("twitter://user?screen_name=samplehotspots", drawerItem(main, 3).getDataString());

        // The privacy link lives in the view of the last drawer row, which is built through the
        // adapter and clicked.
        drawer.getAdapter().getView(drawer.getAdapter().getCount() - 1, null, drawer).findViewById(R.id.privacy_policy_tv).performClick();
        assertEquals("https://www.samplehotspots.example/datenschutzerklaerung/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void deniedLocationAsksAgainAndAGrantStartsTheNearTab() throws Exception {
        // With the rationale flag set, a denial leads to a rationale dialog instead of silence.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainTabActivity main = TestApp.startMain();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The start asks for location with the helper's request code.
        assertEquals(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);

        // Delivers a denial by hand, as the system would.
        main.onRequestPermissionsResult(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE, location, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // The rationale's positive button asks for the permission again.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The tab shown after the start, which shows the needs-location view while permission is
        // missing.
        Activity near = TestApp.currentTab(main);
        assertEquals(android.view.View.VISIBLE, near.findViewById(R.id.needs_location_view).getVisibility());
        // The action alone, without the permission, starts nothing.
        main.sendBroadcast(new Intent(MainTabActivity.ACTION_LOCATION_PERMISSION_GRANTED));
        Device.idleUntil(() -> true);
        assertEquals(android.view.View.VISIBLE, near.findViewById(R.id.needs_location_view).getVisibility());
        TestApp.grantLocation();
        // With the permission granted and the result delivered, the list replaces the
        // needs-location view.
        main.onRequestPermissionsResult(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE, location, new int[]{PackageManager.PERMISSION_GRANTED});
        Device.idleUntil(() -> near.findViewById(R.id.listLayout).getVisibility() == android.view.View.VISIBLE);
        assertFalse(near.findViewById(R.id.needs_location_view).isShown());

        // The map tab, opened without the permission, starts locating once it is granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The map tab opened while the permission is denied registers no location listener.
        Activity map = TestApp.selectTab(main, R.id.action_map);
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // The broadcast alone, with the permission still denied, registers nothing either.
        main.sendBroadcast(new Intent(MainTabActivity.ACTION_LOCATION_PERMISSION_GRANTED));
        Device.idleUntil(() -> true);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        TestApp.grantLocation();
        main.onRequestPermissionsResult(PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE, location, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the map activity itself becomes a location listener.
        Device.idleUntil(() -> shadowOf(locations).getLocationUpdateListeners().contains(map));
    }
}

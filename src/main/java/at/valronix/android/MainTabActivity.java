/*
 * Runs the main screen: a TabHost whose tabs are separate activities driven by a
 * LocalActivityManager, framed by a toolbar, a bottom bar, a left drawer and an update bar. The
 * tabs get state through broadcasts rather than calls: FILTER_UPDATED_EXTRA carries categoryFilter
 * on each tab change, resume and picker result, and SEARCH_REQUESTED_EXTRA reports the search
 * button. HotspotService is started on create and on taps on the update bar, and its finished
 * broadcast or the saved preferences swap the progress bar back for the refresh icon and date.
 * Location permission is requested on create and on the near and map tabs.
 */
package at.valronix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Extends ValronixMapActivity so that, on a large landscape layout with a mapview, the map is set
 * up inside this activity instead of in its own tab.
 */
public class MainTabActivity extends ValronixMapActivity implements TabHost.OnTabChangeListener {
    /**
     * Action broadcast from onRequestPermissionsResult once fine location is held.
     */
    public static final String ACTION_LOCATION_PERMISSION_GRANTED = "at.valronix.android.LOCATION_PERMISSION_UPDATED";
    /**
     * Action of the broadcast sent when the toolbar search item is tapped.
     */
    public static final String SEARCH_REQUESTED_EXTRA = "at.valronix.android.SEARCH_REQUESTED";
    /**
     * Action of the broadcast carrying categoryFilter under FILTER_CATS; it is sent on each tab
     * change, each resume and each accepted filter result.
     */
    public static final String FILTER_UPDATED_EXTRA = "at.valronix.android.FILTER_UPDATED";
    public static final String FILTER_CATS = "FILTER_CATS"; // String Array
    /**
     * Broadcast action received here; its boolean extra "active" tints the search icon through
     * setSearchActive.
     */
    public static final String SEARCH_ACTIVE = "SEARCH_ACTIVE";

    /**
     * Tab tags; onTabChanged compares them to choose the toolbar items, the fix bar and the
     * selected bottom bar item.
     */
    private static final String NEAR = "near";
    private static final String ZIP = "zip";
    private static final String MAP = "map";
    private static final String CITY = "city";
    private static final String REQUEST = "request";
    /**
     * Positions in the drawer list, shared by the click listener and DrawerAdapter; position 0 is
     * the header.
     */
    private static final int FACEBOOK = 2; // Menu drawer entries ids
    private static final int TWITTER = 3;
    private static final int INSTAGRAM = 4;

    private static final String FACEBOOK_URL = "https://www.facebook.com/sample.hotspots";
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_PAGE_ID";
    private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
    private static final String INSTAGRAM_APP_URL = "https://instagram.com/_u/sample.hotspots";
    private static final String INSTAGRAM_APP_PACKAGE = "com.instagram.android";
    private static final String INSTAGRAM_URL = "https://www.instagram.com/sample.hotspots/";
    private static final String TWITTER_URL = "https://twitter.com/samplehotspots";
    private static final String TWITTER_APP_URL = "twitter://user?screen_name=samplehotspots";
    private static final String TWITTER_APP_PACKAGE = "com.twitter.android";
    private static final int WISH = 1;
    /**
     * Index the bottom bar and onResume use to jump to the map.
     */
    private static final int MAP_TAB = 3;
    public static final String MAP_ACTIVE = "MAP_ACTIVE";
    public static final String HOTSPOT_ID = "uid";
    /**
     * SharedPreferences file and keys read in onResume; UPDATING defaults to true there, so a
     * missing value leaves the progress bar showing.
     */
    public static final String UPDATE_PREFS_UPDATING = "UPDATEING";
    public static final String UPDATE_PREFS_DATE = "DATE";
    public static final String UPDATE_PREFS = "UPDATEPREF";

    /**
     * Extra set to true when a refresh is started from the update bar; the start in onCreate
     * leaves it out.
     */
    public static final String USERGEN = "USERGEN";
    private TabHost tabHost;
    private BroadcastReceiver bcReceiver;
    private LocalActivityManager activityManager;
    /**
     * Selected category ids; starts empty, is replaced by the picker result and is sent with every
     * filter broadcast.
     */
    private String[] categoryFilter = new String[0];
    /**
     * Hotspot uid taken from a MAP_ACTIVE intent; empty means none, and clearDetailUID resets it.
     */
    private String detailUid = "";
    private MaterialToolbar toolbar;

    @SuppressLint({"UnsafeIntentLaunch", "NonConstantResourceId"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tabHost = findViewById(android.R.id.tabhost);
        // The true argument keeps at most one tab activity resumed; dispatchCreate hands them the
        // saved state, and setup must run before any tab is added.
        activityManager = new LocalActivityManager(this, true);
        activityManager.dispatchCreate(savedInstanceState);
        this.tabHost.setup(activityManager);

        // The order of adding fixes the tab indices near 0, zip 1, city 2, map 3, which the bottom
        // bar listener and MAP_TAB rely on.
        addNearTab();
        addZipTab();
        addCityTab();
        addMapTab();

        // The listener is set after the first selection, so onTabChanged does not run for tab 0
        // here; the fix bar and location request at the end of onCreate set up that start state
        // instead.
        this.tabHost.setCurrentTab(0);
        this.tabHost.setOnTabChangedListener(this);

        TextView updatedView = findViewById(R.id.updated);
        ImageView updateView = findViewById(R.id.update);
        ProgressBar progressbar = findViewById(R.id.updateprogress);
        toolbar = findViewById(R.id.toolbar);

        updatedView.setText("");

        // Start service to update hotspot list
        startService(new Intent(this, HotspotService.class));
        // Progress shows from the start because the service was just started; the receiver or
        // onResume switches it back.
        updateView.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);

        setupUpdater(updatedView, updateView, progressbar);
        setupLeftDrawer();
        setupBcReceiver(updatedView, updateView, progressbar);

        // Registers for the update-finished action and SEARCH_ACTIVE; onDestroy unregisters the
        // same receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_VALRONIX_HOTSPOTS_UPDATED");
        intentFilter.addAction(SEARCH_ACTIVE);
        registerReceiver(bcReceiver, intentFilter);
        // Search only broadcasts a request; filter opens CategoryListActivity with the current
        // ids, and the chosen ids come back through categoryFilterLauncher.
        toolbar.setOnMenuItemClickListener(e -> {
            if (e.getItemId() == R.id.action_search) {
                Intent searchRequest = new Intent();
                searchRequest.setAction(SEARCH_REQUESTED_EXTRA);
                sendBroadcast(searchRequest);
                return true;
            } else if (e.getItemId() == R.id.action_filter) {
                Intent openListIntent = new Intent(MainTabActivity.this, CategoryListActivity.class);
                openListIntent.putExtra("CAT_IDS", categoryFilter);
                categoryFilterLauncher.launch(openListIntent);
                return true;
            }
            return false;
        });
        BottomNavigationView bar = findViewById(R.id.bottom_navigation_view);
        // Maps each bottom bar item to its tab index; returning true marks the item as selected.
        bar.setOnItemSelectedListener(e -> {
            if (e.getItemId() == R.id.action_near) {
                tabHost.setCurrentTab(0);
            }
            if (e.getItemId() == R.id.action_zip) {
                tabHost.setCurrentTab(1);
            }
            if (e.getItemId() == R.id.action_city) {
                tabHost.setCurrentTab(2);
            }
            if (e.getItemId() == R.id.action_map) {
                tabHost.setCurrentTab(MAP_TAB);
            }
            return true;
        });
        // The start state matches the near tab: fix bar shown and location requested.
        setFixBarVisible(true);
        requestLocationIfNeeded();
    }

    /**
     * Registered in a field initializer, so it exists before the activity starts, as registration
     * requires. On RESULT_OK with data it replaces categoryFilter, retints the filter icon and
     * broadcasts the new filter.
     */
    private final ActivityResultLauncher<Intent> categoryFilterLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            Intent data = result.getData();
                            categoryFilter = data.getStringArrayExtra("CAT_IDS");
                            // Example: ["a"] has length 1 and tints the icon color_primary; an
                            // empty array restores the theme's colorControlNormal color.
                            boolean activeFilter = categoryFilter.length > 0;
                            int filterIcColor;
                            TypedValue typedValue = new TypedValue();
                            getTheme().resolveAttribute(R.attr.colorControlNormal, typedValue, true);
                            // resourceId is the color resource behind the theme attribute, which
                            // getColor then resolves.
                            filterIcColor = typedValue.resourceId;
                            MenuItem filterItem = toolbar.getMenu().findItem(R.id.action_filter);
                            DrawableCompat.setTint(filterItem.getIcon(), ContextCompat.getColor(MainTabActivity.this, activeFilter ? R.color.color_primary : filterIcColor));
                            Intent i = new Intent();
                            i.setAction(FILTER_UPDATED_EXTRA);
                            i.putExtra(FILTER_CATS, categoryFilter);
                            sendBroadcast(i);
                        }
                    }
                }
            }
    );

    /**
     * Resends the current filter so the newly shown tab receives it, then sets the toolbar items
     * and the fix bar for the tab and syncs the bottom bar. Near and map hide search, show filter,
     * show the fix bar and request location; zip and city show both items and hide the fix bar.
     */
    @Override
    public void onTabChanged(String tabId) {
        Intent i = new Intent();
        i.setAction(FILTER_UPDATED_EXTRA);
        i.putExtra(FILTER_CATS, categoryFilter);
        sendBroadcast(i);

        if (REQUEST.equals(tabId)) {
            toolbar.getMenu().findItem(R.id.action_search).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_filter).setVisible(false);
            setFixBarVisible(false);
        } else if (NEAR.equals(tabId) || MAP.equals(tabId)) {
            toolbar.getMenu().findItem(R.id.action_search).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_filter).setVisible(true);
            requestLocationIfNeeded();
            setFixBarVisible(true);
        } else {
            toolbar.getMenu().findItem(R.id.action_search).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_filter).setVisible(true);
            setFixBarVisible(false);
        }
        // setSelectedItemId also runs the bottom bar listener, whose setCurrentTab targets the tab
        // already shown, so this does not loop.
        BottomNavigationView bar = findViewById(R.id.bottom_navigation_view);
        switch (tabId) {
            case NEAR:
                bar.setSelectedItemId(R.id.action_near);
                break;
            case MAP:
                bar.setSelectedItemId(R.id.action_map);
                break;
            case CITY:
                bar.setSelectedItemId(R.id.action_city);
                break;
            case ZIP:
                bar.setSelectedItemId(R.id.action_zip);
                break;
        }
    }

    /**
     * Makes the icon, the date text, the last_update label and the whole update bar each start a
     * user-marked refresh and show progress until the finished broadcast arrives.
     */
    private void setupUpdater(TextView updatedView, ImageView updateView, ProgressBar progressbar) {
        View.OnClickListener l = (v) -> {
            Intent i = new Intent(MainTabActivity.this, HotspotService.class);
            i.putExtra(USERGEN, true);
            startService(i);
            updateView.setVisibility(View.GONE);
            progressbar.setVisibility(View.VISIBLE);
        };
        updateView.setOnClickListener(l);
        updatedView.setOnClickListener(l);
        findViewById(R.id.last_update).setOnClickListener(l);
        ViewGroup updateBar = findViewById(R.id.update_bar);
        updateBar.setOnClickListener(l);
    }

    /**
     * Only builds the receiver; onCreate registers it after this call. The captured views are the
     * update bar of this activity's layout.
     */
    private void setupBcReceiver(TextView updated, ImageView update, ProgressBar progress) {
        bcReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_VALRONIX_HOTSPOTS_UPDATED")) {
                    // Finished updating; switch icon/progressbar and set new updated date
                    update.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    // The new date text comes from the broadcast's "updated" extra.
                    updated.setText(intent.getStringExtra("updated"));
                } else if (intent.getAction().equals(SEARCH_ACTIVE)) {
                    setSearchActive(intent.getBooleanExtra("active", false));
                }
            }
        };
    }

    /**
     * Builds the drawer list: a footer with the privacy policy link, the entries of drawer_array,
     * and a click handler keyed by position.
     */
    private void setupLeftDrawer() {
        ListView mDrawerList = findViewById(R.id.left_drawer);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.navigation_drawer_footer, mDrawerList, false);
        v.findViewById(R.id.privacy_policy_tv).setOnClickListener(view -> {
            // The exception is swallowed, so a device with no handler for the link ignores the
            // tap.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.samplehotspots.example/datenschutzerklaerung/")));
            } catch (ActivityNotFoundException ignored) {
            }
        });
        // The footer is added before setAdapter, which older ListView versions require.
        mDrawerList.addFooterView(v);

        Resources resource = getResources();
        String[] items = resource.getStringArray(R.array.drawer_array);
        DrawerAdapter dAdapter = new DrawerAdapter(getApplicationContext(), R.layout.drawer_list_item, items);
        mDrawerList.setAdapter(dAdapter);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // Positions outside WISH to INSTAGRAM, such as the header at 0 and the footer, do
                // nothing.
                if (pos == WISH) {
                    Intent intent = new Intent(MainTabActivity.this, RequestActivity.class);
                    startActivity(intent);
                } else if (pos == FACEBOOK) {
                    Intent facebook = new Intent(Intent.ACTION_VIEW);
                    facebook.setData(Uri.parse(getFacebookPageURL()));
                    startActivity(facebook);
                } else if (pos == TWITTER) {
                    startNewActivity(MainTabActivity.this, TWITTER_APP_PACKAGE, TWITTER_APP_URL, TWITTER_URL);
                } else if (pos == INSTAGRAM) {
                    startNewActivity(MainTabActivity.this, INSTAGRAM_APP_PACKAGE, INSTAGRAM_APP_URL, INSTAGRAM_URL);
                }
            }

            // Chooses the URI by the installed package's versionCode: at or above the threshold a
            // facewebmodal link to the web page, below it a page link by id, and the plain web URL
            // when the package is not installed.
            public String getFacebookPageURL() {
                PackageManager packageManager = getPackageManager();
                try {
                    int versionCode = packageManager.getPackageInfo(FACEBOOK_APP_PACKAGE, 0).versionCode;
                    if (versionCode >= 3002850) { //newer versions of fb app
                        return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
                    } else { //older versions of fb app
                        return "fb://page/" + FACEBOOK_APP_ID;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    return FACEBOOK_URL; //normal web url
                }
            }

            // If getPackageInfo throws, the package counts as missing and the web URL replaces the
            // app URI; the new-task flag is added only on the app path.
            private void startNewActivity(Context context, String packageName, String appUrl, String webUrl) {
                Intent intent = null;
                try {
                    context.getPackageManager().getPackageInfo(packageName, 0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                }

                context.startActivity(intent);
            }
        });

        // Toggles the drawer, using isShown to tell whether the list is open.
        toolbar.setNavigationOnClickListener(button -> {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            if (mDrawerList.isShown()) {
                drawerLayout.closeDrawer(mDrawerList);
            } else {
                drawerLayout.openDrawer(mDrawerList);
            }
        });
    }

    /**
     * Renders each drawer entry with a title and an icon chosen by position; position 0 becomes
     * the logo header with its title cleared.
     */
    private static class DrawerAdapter extends ArrayAdapter<String> {
        public DrawerAdapter(Context context, int resource, String[] data) {
            super(context, resource, data);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            String item = getItem(position);

            // Reuses convertView when the list offers one, otherwise inflates drawer_list_item.
            @SuppressLint({"ViewHolder", "InflateParams"}) View v = convertView == null ? ((LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item, parent, false) : convertView;

            TextView title = v.findViewById(R.id.drawer_name);
            title.setText(item);
            ImageView icon = v.findViewById(R.id.drawer_icon);
            if (position == 0) {
                title.setText("");
                icon.setImageResource(R.drawable.nav_logo);
                v.setBackgroundResource(R.color.navigation_header);
            } else if (position == FACEBOOK) {
                icon.setImageResource(R.drawable.drawer_facebook);
            } else if (position == TWITTER) {
                icon.setImageResource(R.drawable.drawer_twitter);
            } else if (position == INSTAGRAM) {
                icon.setImageResource(R.drawable.drawer_instagram);
            } else {
                // Every other position, including WISH, gets the request icon.
                icon.setImageResource(R.drawable.drawer_request);
            }
            return v;
        }
    }

    /**
     * Each tab's content is an activity started through the local activity manager; the tag is the
     * id onTabChanged receives.
     */
    private void addNearTab() {
        Intent intent = new Intent().setClass(this, LocationListActivity.class);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(NEAR).setIndicator(getString(R.string.near)).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    private void addMapTab() {
        // The map is embedded in this activity only in landscape, with a screenLayout size of at
        // least SCREENLAYOUT_SIZE_LARGE and a layout containing mapview. Otherwise it becomes its
        // own tab. Tab index 3 exists only when this branch adds that tab.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE ||
                findViewById(R.id.mapview) == null) {
            Intent intent = new Intent().setClass(this, MapsActivity.class);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(MAP).setIndicator(getString(R.string.map)).setContent(intent);
            tabHost.addTab(tabSpec);
        } else {
            setUpMap();
        }
    }

    private void addCityTab() {
        Intent intent = new Intent().setClass(this, CityNameActivity.class);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(CITY).setIndicator(getString(R.string.city)).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    private void addZipTab() {
        Intent intent = new Intent().setClass(this, PostalCodeActivity.class);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(ZIP).setIndicator(getString(R.string.zip)).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets the onResume that follows read the new intent's MAP_ACTIVE and uid
        // extras.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the current tab activity along with this one; onPause mirrors it.
        activityManager.dispatchResume();
        // The filter is resent so the tabs have the current filter after the activity returns.
        Intent i = new Intent();
        i.setAction(FILTER_UPDATED_EXTRA);
        i.putExtra(FILTER_CATS, categoryFilter);
        sendBroadcast(i);
        // A MAP_ACTIVE intent switches to the map tab once and keeps the hotspot uid for
        // getDetailUID.
        if (getIntent().getBooleanExtra(MAP_ACTIVE, false)) {
            detailUid = getIntent().getStringExtra(HOTSPOT_ID);
            getIntent().removeExtra(MAP_ACTIVE);
            tabHost.setCurrentTab(MAP_TAB);
        }

        // Update bar
        SharedPreferences pref = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE);
        // Example: with UPDATING false and DATE unset, the refresh icon shows, the progress bar
        // hides and the text reads "...".
        if (!pref.getBoolean(UPDATE_PREFS_UPDATING, true)) { // If updated state is false -> no update is running
            ImageView update = findViewById(R.id.update);
            ProgressBar progressbar = findViewById(R.id.updateprogress);
            TextView updated = findViewById(R.id.updated);
            update.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.GONE);
            updated.setText(pref.getString(UPDATE_PREFS_DATE, "..."));
        }
    }

    /**
     * Handles only the location request code with a non-empty result. A denial that can still be
     * explained shows the rationale dialog, whose OK asks again; a permanent denial does nothing;
     * a grant is broadcast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED && !PermissionHelper.isLocationPermissionPermanentlyDenied(this)) {
                 PermissionHelper.showLocationPermissionRationale(this);
            } else if (PermissionHelper.isLocationPermissionGranted(this)) {
                sendBroadcast(new Intent(ACTION_LOCATION_PERMISSION_GRANTED));
            }
        }
    }

    /**
     * Runs on create and on near and map tab changes; it asks whenever fine location is missing,
     * so switching tabs after a denial can prompt again.
     */
    private void requestLocationIfNeeded() {
        boolean hasPermission = PermissionHelper.isLocationPermissionGranted(this);
        if (!hasPermission) {
            tryToRequestLocationPermission();
        }
    }

    private void tryToRequestLocationPermission() {
        PermissionHelper.requestLocationPermission(this);
    }

    /**
     * Uid of the hotspot from the last MAP_ACTIVE intent, or empty.
     */
    public String getDetailUID() {
        return detailUid;
    }

    /**
     * Clears the uid here and removes it from the stored intent, so the intent no longer carries
     * it.
     */
    public void clearDetailUID() {
        detailUid = "";
        Intent i = getIntent();
        i.removeExtra(HOTSPOT_ID);
        setIntent(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing tells the manager whether the tab activities are finishing too.
        activityManager.dispatchPause(isFinishing());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver in onCreate.
        unregisterReceiver(bcReceiver);
        activityManager.dispatchDestroy(isFinishing());
    }

    // Location fix bar
    public TextView getFixTextView() {
        // Looks up the fixradius view on each call.
        return findViewById(R.id.fixradius);
    }

    public ProgressBar getFixProgressBar() {
        return findViewById(R.id.fixprogress);
    }

    /**
     * Only fixbar's visibility changes; GONE also frees its layout space.
     */
    private void setFixBarVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.fixbar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fixbar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The back button is ignored here.
    }

    /**
     * Tints the search icon color_primary while a search is active and the theme's
     * colorControlNormal color otherwise; the tint stays until the next call.
     */
    protected void setSearchActive(boolean active) {
        int filterIcColor;
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorControlNormal, typedValue, true);
        filterIcColor = typedValue.resourceId;
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        DrawableCompat.setTint(searchItem.getIcon(), ContextCompat.getColor(this, active ? R.color.color_primary : filterIcColor));
    }
}

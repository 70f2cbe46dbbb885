/*
 * Shows the details of one hotspot whose uid arrives as the "uid" intent extra: its name, address,
 * contact fields, logo, categories, favourite state, a map pin and a live status fetched over
 * HTTPS. onCreate sets up the map view, the DataStore, the category list and a receiver that
 * restores the refresh icon when the background update broadcasts completion. onStart then loads
 * the hotspot and fills the views, each display method writing one part of the screen. The status
 * request runs in an AsyncTask that parses the first entry of the "hotspots" array and updates the
 * status views on the UI thread. The lifecycle overrides forward to the map view, register the
 * receiver only while the activity is resumed, and close the store on destroy.
 */
package at.valronix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import at.valronix.android.db.DataStore;
import at.valronix.android.model.Category;
import at.valronix.android.model.Hotspot;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DetailActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; onStart, the category lookup and the favourite
     * toggle all read it in between.
     */
    private DataStore store;

    /**
     * Lookup table for displayCategories, loaded once in onCreate and never refreshed while the
     * activity lives.
     */
    private Category[] categories;

    /**
     * doInBackground swaps the first occurrence of the literal text UID for the hotspot uid;
     * HotspotService.OS_VERSION is appended to the end of the query string.
     */
    public final static String URL_API_STATUS = "https://api.hotspot-status.example/v2/hotspots/UID/status.json?apikey=YOUR_API_KEY"
            + HotspotService.OS_VERSION;

    private ValronixMapView mapView;
    private MaterialToolbar toolbar;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only receives
     * broadcasts while the activity is in the foreground.
     */
    private BroadcastReceiver bcReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail);

        mapView = findViewById(R.id.mapviewdetail);
        // The map view gets the saved state here, and the lifecycle overrides below forward the
        // remaining callbacks to it.
        mapView.onCreate(savedInstanceState);
        store = new DataStore(this);


        // Categories are loaded once per activity in German order for a German default locale and
        // in English order otherwise. displayCategories then picks the matching DE or EN name by
        // the same test.
        if (Locale.GERMAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
            categories = store.getCategories(DataStore.ORDER_CAT_DE);
        } else {
            categories = store.getCategories(DataStore.ORDER_CAT_EN);
        }


        // These views are captured as finals so the receiver below can swap the spinner back to
        // the refresh icon.
        final ImageView update = findViewById(R.id.update_detail);
        final ProgressBar updating = findViewById(R.id.update_progress_detail);
        final TextView updated = findViewById(R.id.updated_detail);

        this.toolbar = findViewById(R.id.toolbar);



        this.bcReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the update action changes anything; the "updated" extra carries the text
                // shown as the last update time.
                if (intent.getAction().equals("ACTION_VALRONIX_HOTSPOTS_UPDATED")) {
                    update.setVisibility(View.VISIBLE);
                    updating.setVisibility(View.GONE);
                    updated.setText(intent.getStringExtra("updated"));
                }

            }
        };

        toolbar.setNavigationOnClickListener(view -> DetailActivity.this.finish());
    }

    @Override
    public void onStart() {
        super.onStart();

        // If getHotspot returns null, nothing below runs and the layout keeps whatever its
        // defaults show.
        String uid = this.getIntent().getStringExtra("uid");

        final Hotspot hotspot = store.getHotspot(uid);

        if (hotspot != null) {

            final FloatingActionButton fab = findViewById(R.id.big_map);
            // Opens the tab activity with MAP_ACTIVE and this uid, so that screen can switch to
            // its map for this hotspot.
            fab.setOnClickListener(v -> {
                Intent i = new Intent(DetailActivity.this, MainTabActivity.class);
                i.putExtra("MAP_ACTIVE", true);
                i.putExtra("uid", hotspot.getUid());
                startActivity(i);
            });


            // The spinner stays visible and the status image hidden until onPostExecute swaps
            // them.
            final ProgressBar statusprogress = findViewById(R.id.detailstatusprogress);
            statusprogress.setIndeterminate(true);
            statusprogress.setVisibility(View.VISIBLE);
            final ImageView statusimage = findViewById(R.id.detailstatusimage1);

            final ImageView update = findViewById(R.id.update_detail);
            statusimage.setVisibility(View.GONE);
            final TextView status1 = findViewById(R.id.detailstatus1);
            final TextView status2 = findViewById(R.id.detailstatus2);

            final TextView updated = findViewById(R.id.updated_detail);

            final ProgressBar updating = findViewById(R.id.update_progress_detail);




            // Shared by the refresh icon and the timestamp text; it starts HotspotService with
            // USERGEN set and shows the spinner, which the receiver hides again on the update
            // broadcast.
            View.OnClickListener listener = v -> {
                Intent i = new Intent(DetailActivity.this, HotspotService.class);
                i.putExtra("USERGEN", true);
                startService(i);
                update.setVisibility(View.GONE);
                updating.setVisibility(ProgressBar.VISIBLE);

            };
            update.setOnClickListener(listener);
            updated.setOnClickListener(listener);

            // UPDATEING says whether a refresh is running and DATE holds the last update time as
            // display text.
            SharedPreferences pref = getSharedPreferences("UPDATEPREF", MODE_PRIVATE);
            boolean updateing = pref.getBoolean("UPDATEING", false);
            String time = pref.getString("DATE", null);

            // Without a stored DATE, the store's "since" value is parsed with an ISO-style pattern
            // ending in a numeric zone offset and reformatted in the short local style; a parse
            // failure leaves time null, so "..." is shown instead.
            if (time == null) {
                String since = store.getValue("since");
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                try {
                    Date d = format.parse(since);
                    time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d);
                } catch (ParseException e) {
                }
            }
            if (time == null) {
                time = "...";
            }
            // Both branches set the same text; only which of spinner and refresh icon is visible
            // differs.
            if (updateing) {
                updating.setVisibility(View.VISIBLE);
                update.setVisibility(View.GONE);
                updated.setText(time);
            } else {
                updating.setVisibility(View.GONE);
                update.setVisibility(View.VISIBLE);
                updated.setText(time);
            }


            // The task is only built here; execute below starts it, and until the result arrives
            // status1 shows the active label set in between.
            AsyncTask<String, String, HotspotStatus> task = this.updateStatus(statusprogress, statusimage, status1, status2);

            status1.setText(getString(R.string.status_active));

            task.execute(uid);

            this.displayName(hotspot);
            this.displayStreet(hotspot);
            this.displayCity(hotspot);
            this.displayEmail(hotspot);
            this.displayPhone(hotspot);
            this.displayUrl(hotspot);
            this.displayFav(hotspot);
            this.displayLogo(hotspot);
            this.displayCategories(hotspot);
            this.displayMap(hotspot);


        }
    }

    /**
     * Zoom and marker wait for the map-ready callback; the marker is skipped when the hotspot has
     * no usable position, that is, when toLatLng returns null.
     */
    private void displayMap(Hotspot hs) {

        final LatLng location = Util.toLatLng(hs);

        mapView.addMapViewReadyListener(() -> {
            mapView.zoomToLocation(location, 17);
            if (mapView.getMap() != null && location != null) {
                addMarker(mapView.getMap(), location);
            }

            mapView.getMap().getUiSettings().setMapToolbarEnabled(false);
        });

        final FloatingActionButton routeto = findViewById(R.id.routeto);

        routeto.setOnClickListener((v) -> Util.openRouteToHotspot(DetailActivity.this, hs));


    }

    /**
     * Adds a non-draggable, upright pin using the app's pin drawable at a copy of the given
     * coordinates.
     */
    private void addMarker(GoogleMap map, LatLng pos) {

        map.addMarker(new MarkerOptions()
                .position(new LatLng(pos.latitude, pos.longitude)).draggable(false)
                .visible(true)
                .flat(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin))
        );


    }


    /**
     * The hotspot stores its categories as comma-separated uids; each uid is matched against every
     * loaded category, unknown uids are skipped and a uid listed twice is appended twice.
     */
    private void displayCategories(Hotspot h) {
        TextView cats = findViewById(R.id.detail_cat);

        StringBuilder catStr = new StringBuilder();

        // An empty string is excluded here because splitting "" yields one empty element rather
        // than none.
        if (h.getCategories() != null && !h.getCategories().isEmpty() && h.getCategories().split(",").length != 0) {

            String[] catIds = h.getCategories().split(",");

            for (String cuid : catIds) {
                for (Category c : categories) {
                    if (cuid.equals(c.getUid())) {

                        if (Locale.GERMAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
                            // Every name is prefixed with ", " and substring(2) strips the first
                            // prefix; for example, two matching uids give ", Bar, Food", which is
                            // displayed as "Bar, Food".
                            catStr.append(", ").append(c.getNameDE());

                        } else {
                            catStr.append(", ").append(c.getNameEN());
                        }
                    }
                }
            }

            // Reached when none of the uids match a loaded category.
            if (catStr.length() == 0) {
                cats.setText("-");
            } else {

                if (catIds.length == 2) {
                    cats.setText(getString(R.string.category) + ": " + catStr.substring(2));
                } else {
                    cats.setText(getString(R.string.categories) + ": " + catStr.substring(2));
                }
            }
        } else {
            cats.setText("-");
        }

    }

    /**
     * Screens with a density below 1 get the medium logo and all others the large one; Glide loads
     * it asynchronously, showing the bubble drawable until it arrives.
     */
    private void displayLogo(Hotspot h) {
        ImageView logo = findViewById(R.id.detail_logo);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);


        String logoUrl;


        if (dm.density < 1) {
            logoUrl = h.getLogoMedium();
        } else {
            logoUrl = h.getLogoLarge();
        }
        // A null URL leaves the ImageView with whatever the layout set.
        if (logoUrl != null) {
            Glide.with(this).load(logoUrl).apply(new RequestOptions().centerInside().placeholder(R.drawable.valronix_bubble)).into(logo);
        }
    }

    private void displayName(Hotspot h) {
        TextView hotspotName = findViewById(R.id.detail_name);
        hotspotName.setText(h.getName());
    }

    private void displayCity(Hotspot h) {
        TextView city = findViewById(R.id.detail_city);
        city.setText(h.getPostalCode() + " " + h.getCity());
    }

    /**
     * The icon and title first reflect the stored state; the click handler then re-reads isFav on
     * every tap, so repeated taps alternate between add and remove.
     */
    private void displayFav(Hotspot h) {
        final MenuItem fav = this.toolbar.getMenu().findItem(R.id.action_favorite);


        if (store.isFav(h.getUid())) {
            fav.setIcon(R.drawable.ic_baseline_star);
            fav.setTitle(R.string.unfavorite);
        } else {
            fav.setIcon(R.drawable.ic_baseline_star_outline);
            fav.setTitle(R.string.favorite);
        }

        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_favorite) {
                if (store.isFav(h.getUid())) {
                    item.setIcon(R.drawable.ic_baseline_star_outline);
                    fav.setTitle(R.string.favorite);
                    store.removeFav(h.getUid());
                } else {
                    item.setIcon(R.drawable.ic_baseline_star);
                    fav.setTitle(R.string.unfavorite);
                    store.addFav(h.getUid());
                }
            }
            // Returning false reports every menu click as not consumed.
            return false;
        });
    }

    private void displayStreet(Hotspot hs) {
        TextView street = findViewById(R.id.detail_streets);

        // The second street line is added only when it is non-empty, separated by a newline.
        if ((hs.getStreet2() != null) && (!"".equals(hs.getStreet2()))) {
            street.setText(hs.getStreet1() + "\n" + hs.getStreet2());
        } else {
            street.setText(hs.getStreet1());
        }
    }

    private void displayUrl(Hotspot hs) {
        TextView www = findViewById(R.id.detail_url);
        www.setText(hs.getUrl());
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into tappable links.
        Linkify.addLinks(www, Linkify.ALL);
        // Empty or null values hide the row entirely instead of leaving a blank line.
        if (hs.getUrl() != null && !"".equals(hs.getUrl())) {
            www.setVisibility(View.VISIBLE);
        } else {
            www.setVisibility(View.GONE);
        }
    }

    private void displayPhone(Hotspot hs) {
        TextView phone = findViewById(R.id.detail_phone);
        phone.setText(hs.getPhone());
        Linkify.addLinks(phone, Linkify.ALL);
        if (hs.getPhone() != null && !"".equals(hs.getPhone())) {
            phone.setVisibility(View.VISIBLE);
        } else {
            phone.setVisibility(View.GONE);
        }
    }

    private void displayEmail(Hotspot hs) {
        TextView email = findViewById(R.id.detail_email);
        email.setText(hs.getEmail());
        if (hs.getEmail() != null && !"".equals(hs.getEmail())) {
            email.setVisibility(View.VISIBLE);
        } else {
            email.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an unstarted task; the caller passes the hotspot uid as the only parameter to
     * execute.
     */
    private AsyncTask<String, String, HotspotStatus> updateStatus(final ProgressBar progress, final ImageView statusImage,
                                                                  final TextView statusLabel, final TextView statusMessageView) {
        return new AsyncTask<String, String, HotspotStatus>() {

            @Override
            protected void onPreExecute() {
                // views may only be touched on the UI thread
                statusMessageView.setText(getString(R.string.wait));
            }

            @Override
            protected HotspotStatus doInBackground(String... params) {
                try {

                    String urlstr = URL_API_STATUS.replaceFirst("UID", params[0]);
                    URL url = new URL(urlstr);
                    Log.i("hotspotapp", "check status of hotspot " + params[0]);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    StringBuilder responseStr = readFromStream(connection);

                    // A response that is not a JSON object fails the cast, and a missing key or an
                    // empty array throws from the getters below; all of these land in the catch.
                    JSONObject jsonObject = (JSONObject) new JSONTokener(responseStr.toString()).nextValue();

                    JSONArray hotspot = jsonObject.getJSONArray("hotspots");

                    // Only the first element of the array is read.
                    JSONObject hstatus = hotspot.getJSONObject(0);

                    HotspotStatus status = new HotspotStatus();
                    status.statusMessage = hstatus.getString("statusMessage");
                    status.status = hstatus.getString("status");

                    return status;
                } catch (Exception e) {
                    Log.e("hotspotapp", "Error updating HotspotStatus", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final HotspotStatus result) {

                DetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        if (result == null) {
                            statusImage.setImageResource(R.drawable.ic_status_no_connection);
                            statusLabel.setText(getString(R.string.status_no_connection));
                        } else {
                            if (result.statusMessage != null) {
                                statusMessageView.setText(result.statusMessage);
                                statusMessageView.setVisibility(View.VISIBLE);
                            } else {
                                statusMessageView.setText("");
                                statusMessageView.setVisibility(View.GONE);
                            }

                            // Online with an empty message falls back to the opening-hours text,
                            // while offline always overwrites the message with the next-status
                            // text; any other status leaves the label at the active text set in
                            // onStart.
                            if (HotspotStatus.ONLINE.equals(result.status)) {
                                statusImage.setImageResource(R.drawable.ic_status_onair);
                                statusLabel.setText(getString(R.string.status_working));
                                if ("".equals(statusMessageView.getText().toString())) {
                                    statusMessageView.setVisibility(View.VISIBLE);
                                    statusMessageView.setText(getString(R.string.status_hours));
                                }
                            } else if (HotspotStatus.OFFLINE.equals(result.status)) {
                                statusImage.setImageResource(R.drawable.ic_status_offair);
                                statusLabel.setText(getString(R.string.status_not_working));
                                statusMessageView.setText(getString(R.string.status_next));
                            }
                        }
                        // The image is made visible in every branch, including the no-connection
                        // case.
                        statusImage.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

    }

    /**
     * Reads the whole body in 1024-char chunks until read returns -1, decoding with the platform
     * default charset; try-with-resources closes the reader even when reading throws.
     */
    private StringBuilder readFromStream(HttpsURLConnection connection)
            throws IOException {
        try (BufferedReader readBuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {

            StringBuilder responseStr = new StringBuilder();
            char[] buffChar = new char[1024];
            for (int read; (read = readBuffer.read(buffChar, 0, buffChar.length)) != -1; responseStr.append(buffChar, 0, read))
                ;
            return responseStr;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        // The store is closed here, after the map view, so every use of it must happen before
        // onDestroy.
        store.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // SEARCH_ACTIVE is also in the filter, but onReceive acts only on the update action.
        IntentFilter f = new IntentFilter();
        f.addAction("ACTION_VALRONIX_HOTSPOTS_UPDATED");
        f.addAction("SEARCH_ACTIVE");

        this.registerReceiver(bcReceiver, f);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Pairs with the registration in onResume; broadcasts sent while the activity is paused
        // are not received.
        this.unregisterReceiver(bcReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }


    /**
     * Holder for one parsed status; ONLINE and OFFLINE are the status values onPostExecute tells
     * apart, and the fields default to empty strings until overwritten from the JSON.
     */
    private static class HotspotStatus {
        final static String ONLINE = "online";
        final static String OFFLINE = "offline";
        String status = "";
        String statusMessage = "";
    }
}

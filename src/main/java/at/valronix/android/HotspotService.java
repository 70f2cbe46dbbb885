package at.valronix.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import at.valronix.android.db.DataStore;
import at.valronix.android.model.Category;
import at.valronix.android.model.Hotspot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Brings the hotspots and categories up to date: each start reads the changes since the stored
 * "since" value from the API, applies them to the store and broadcasts
 * ACTION_VALRONIX_HOTSPOTS_UPDATED with the date text in "updated".
 */
public class HotspotService extends Service {

	/** Query part that follows the apikey in every API URL. */
	public static final String OS_VERSION = "&os=android&osversion=" + Build.VERSION.RELEASE;

	private static final String URL_API_UPDATE = "https://api.hotspot-status.example/v2/hotspots/changes.json?apikey=YOUR_API_KEY"
			+ OS_VERSION;

	private static final String ACTION_HOTSPOTS_UPDATED = "ACTION_VALRONIX_HOTSPOTS_UPDATED";

	/** True while an update of this process runs; a killed app starts with false. */
	private static boolean updateRunning;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean userGenerated = intent != null && intent.getBooleanExtra(MainTabActivity.USERGEN, false);
		// An automatic start is skipped while an update runs; the user's request always runs.
		if (updateRunning && !userGenerated) {
			return START_NOT_STICKY;
		}
		updateRunning = true;
		getPrefs().edit().putBoolean(MainTabActivity.UPDATE_PREFS_UPDATING, true).apply();
		new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return START_NOT_STICKY;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(MainTabActivity.UPDATE_PREFS, MODE_PRIVATE);
	}

	/**
	 * Reads and applies one answer of the update feed. Returns false when the update failed; the
	 * stored data and since then stay as they were.
	 */
	private boolean update() {
		DataStore store = new DataStore(this);
		try {
			String since = store.getValue(DataStore.META_SINCE);
			String url = URL_API_UPDATE;
			if (since != null) {
				url += "&since=" + URLEncoder.encode(since, StandardCharsets.UTF_8.name());
			}
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			StringBuilder response = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				char[] buffer = new char[1024];
				for (int read; (read = reader.read(buffer)) != -1; ) {
					response.append(buffer, 0, read);
				}
			}
			JSONObject json = (JSONObject) new JSONTokener(response.toString()).nextValue();

			List<Category> categories = new ArrayList<>();
			JSONArray jsonCategories = json.getJSONArray("categories");
			for (int i = 0; i < jsonCategories.length(); i++) {
				categories.add(Category.toCategory(jsonCategories.getJSONObject(i)));
			}
			List<Hotspot> hotspots = new ArrayList<>();
			JSONArray jsonHotspots = json.getJSONArray("hotspots");
			for (int i = 0; i < jsonHotspots.length(); i++) {
				hotspots.add(Hotspot.toHotspot(jsonHotspots.getJSONObject(i)));
			}
			String newSince = json.getString("since");

			// The first load adds everything; later loads update what changed.
			if (since == null) {
				store.addCategories(categories);
				store.addHotspots(hotspots);
			} else {
				store.updateCategories(categories);
				store.updateHotspots(hotspots);
			}
			store.deleteCategories(toList(json.getJSONArray("deletedCategories")));
			store.deleteHotspots(toList(json.getJSONArray("deletedHotspots")));
			store.setValue(DataStore.META_SINCE, newSince);
			Log.i("valronix", "hotspot update done: " + hotspots.size() + " hotspots, since " + newSince);
			return true;
		} catch (Exception e) {
			Log.e("valronix", "Error updating hotspots", e);
			return false;
		} finally {
			store.close();
		}
	}

	private static List<String> toList(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return update();
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			SharedPreferences pref = getPrefs();
			SharedPreferences.Editor editor = pref.edit().putBoolean(MainTabActivity.UPDATE_PREFS_UPDATING, false);
			// A failed update keeps the date of the last one that worked.
			String date = pref.getString(MainTabActivity.UPDATE_PREFS_DATE, "...");
			if (updated) {
				date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
				editor.putString(MainTabActivity.UPDATE_PREFS_DATE, date);
			}
			editor.apply();
			updateRunning = false;

			Intent done = new Intent(ACTION_HOTSPOTS_UPDATED);
			done.putExtra("updated", date);
			sendBroadcast(done);
			stopSelf();
		}
	}
}

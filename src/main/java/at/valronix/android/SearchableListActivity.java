/*
 * Base screen for hotspot lists; subclasses choose the row style and the database sort order. Rows
 * are shown in a RecyclerView, while a ListView of blank, invisible rows is kept only for its
 * Filter. That Filter turns each text constraint into the search query, broadcasts whether a
 * search is active, and reloads. While the screen is resumed, a receiver handles two broadcasts:
 * one shows the keyboard, the other replaces the category filter and reloads. Each reload queries
 * DataStore with sort order, query, categories and logo size, gives the result to both adapters
 * and swaps in an empty-results layout when nothing matches.
 */
package at.valronix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import at.valronix.android.db.DataStore;
import at.valronix.android.model.Hotspot;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchableListActivity extends AppCompatActivity {

	/**
	 * Logo size codes chosen from screen density and passed to both the adapter and each DataStore
	 * query.
	 */
	private static final int LOGO_SMALL = 1;
	private static final int LOGO_MED = 2;
	private static final String ACTIVE = "active";
	/**
	 * Guards receiver registration so onResume and onPause register and unregister exactly once
	 * per cycle.
	 */
	private boolean isMyListenerRegistered = false;
	private FilterListener filterListener;
	@Nullable
	private String searchQuery = "";
	private HotspotAdapter hotspotAdapter;

	private WorkaroundAdapter workaroundAdapter;
	/**
	 * Category filter from the last FILTER_UPDATED broadcast; null means no category list is
	 * passed to the store.
	 */
	private String[] cats;
	private DataStore store;
	private int logoSize;
	private View progressView;
	/**
	 * Result of the last query; handleNoResults reads it and changeData sets it before that call.
	 */
	private List<Hotspot> array;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.list);

		progressView = findViewById(R.id.progress_layout);

		Intent svc = new Intent(this, HotspotService.class);
		// Stopping before starting restarts HotspotService each time this screen is created
		// instead of only adding a start command.
		stopService(svc);
		startService(svc);

		store = new DataStore(
					this
				);

		logoSize = getMetric();

		RecyclerView hotspotsRv = findViewById(R.id.hotspots_rv);
		hotspotsRv.setAdapter(
					hotspotAdapter = new HotspotAdapter(
								getHotSpotListType(),
								logoSize,
								hotspot -> SearchableListActivity.this.startDetail(
											hotspot.getUid()
								)
					)
				);

		// Starts empty; both adapters receive data only through changeData, which runs on a filter
		// broadcast or a published search.
		ListView listView = findViewById(R.id.hotspotList);
		listView.setAdapter(
					workaroundAdapter = new WorkaroundAdapter(
								this,
								R.layout.list_item,
								new ArrayList<>()
					)
				);
	}

	private int getMetric() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(
					metrics
				);

		// Density below 1.0 (for example 0.75) gives LOGO_SMALL; 1.0, 2.0 and above give LOGO_MED.
		if (metrics.density < 1.0F) {
			return LOGO_SMALL;
		} else {
			return LOGO_MED;
		}
	}

	private void startDetail(@NonNull String uid) {
		Intent intent = new Intent(
					this,
					DetailActivity.class
				);
		// The hotspot is passed to DetailActivity by uid under the "uid" key.
		intent.putExtra(
					"uid",
					uid
				);
		startActivity(intent);
	}

	abstract HotspotAdapter.HotspotListType getHotSpotListType();

	abstract String getOrderBy();

	private void showSoftInput() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE
				);
		View listView = findViewById(R.id.hotspotList);

		// The keyboard is requested for the list, so it is focused first; if focus or keyboard
		// display fails, this is only logged.
		if (!listView.isFocused()) {
			listView.requestFocus();
			if (!listView.isFocused()) {
				Log.w("valronix", "Soft Input not shown, hotspot list not focused");
			}
		}
		if (!mgr.showSoftInput(listView, 0)) {
			Log.w("valronix", "Soft Input not shown");
		}
	}

	@Override
	public boolean onSearchRequested() {
		showSoftInput();
		// Returning false keeps the system search UI from opening; the keyboard is shown instead.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		store.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One receiver instance serves both actions, so the single unregister in onPause removes
		// both.
		if (!isMyListenerRegistered) {
			registerReceiver(
						filterListener = new FilterListener(), new IntentFilter(
									"at.valronix.android.SEARCH_REQUESTED"
						)
					);
			registerReceiver(
						filterListener, new IntentFilter(
									"at.valronix.android.FILTER_UPDATED"
						)
					);

			isMyListenerRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (isMyListenerRegistered) {
			unregisterReceiver(filterListener);
			isMyListenerRegistered = false;
		}
	}

	private synchronized void changeData() {
		showProgress();

		// An empty category array is turned into null before it reaches the store.
		if (cats != null && cats.length == 0) {
			cats = null;
		}

		// The query runs on the calling thread, and the progress view is hidden again in
		// updateSort within the same call.
		array = store.getAllHotspotsWithSearch(
					getOrderBy(), searchQuery, cats, logoSize
		);

		updateSort();

		handleNoResults();
	}

	private void handleNoResults() {
		// The rows give way to no_entries_layout; the filtering list stays, so typing still reaches
		// it.
		View hotspotsRv = findViewById(R.id.hotspots_rv);
		View noHotspotsFoundLayout = findViewById(R.id.no_entries_layout);
		// The visibility checks make each branch act only on a change between empty and non-empty
		// results.
		if (array.isEmpty() && noHotspotsFoundLayout.getVisibility() == View.GONE) {
			hotspotsRv.setVisibility(View.GONE);
			noHotspotsFoundLayout.setVisibility(View.VISIBLE);
		} else if (!array.isEmpty() && noHotspotsFoundLayout.getVisibility() == View.VISIBLE) {
			noHotspotsFoundLayout.setVisibility(View.GONE);
			hotspotsRv.setVisibility(View.VISIBLE);
		}
	}

	private synchronized void updateSort() {
		// sortHotspots returns the query result as is, so both adapters get the same list.
		hotspotAdapter.setData(sortHotspots());

		ListView listView = findViewById(R.id.hotspotList);
		// A new WorkaroundAdapter is set on each reload, replacing the previous one and its
		// Filter.
		listView.setAdapter(
					workaroundAdapter = new WorkaroundAdapter(
								this,
								R.layout.list_item,
								sortHotspots()
					)
				);
		hideProgress();
	}

	private List<Hotspot> sortHotspots() {
		return array;
	}

	private void showProgress() {
		if (progressView.getVisibility() == View.GONE) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress() {
		if (progressView.getVisibility() == View.VISIBLE) {
			progressView.setVisibility(View.GONE);
		}
	}

	private class FilterListener
				extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
						"at.valronix.android.SEARCH_REQUESTED"
			)) {
				showSoftInput();
			} else if (intent.getAction().equals(
						"at.valronix.android.FILTER_UPDATED"
			)) {
				String[] filterCats = intent.getStringArrayExtra(
							"FILTER_CATS"
				);

				// A missing extra is ignored; an empty array is accepted and becomes null in
				// changeData.
				if (filterCats != null) {
					cats = filterCats;
					changeData();
				}
			}
		}
	}

	private class WorkaroundAdapter
				extends ArrayAdapter<Hotspot> {

		public WorkaroundAdapter(Context context, int textViewResourceId, List<Hotspot> objects) {
			super(context, textViewResourceId, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			// Every row is an invisible empty View; a recycled view is returned unchanged.
			if (convertView == null) {
				convertView = new View(
							parent.getContext()
				);
				convertView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		@NonNull
		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Broadcasts SEARCH_ACTIVE with "active" true for any non-empty text, e.g.
					// "ca" gives true and "" gives false.
					Intent resultIntent = new Intent();
					resultIntent.setAction(
								"SEARCH_ACTIVE"
					);
					resultIntent.putExtra(
								SearchableListActivity.ACTIVE,
								!"".equals(
											constraint.toString()
								)
					);
					sendBroadcast(
								resultIntent
					);

					// The constraint is stored before the reload so that changeData queries with
					// it.
					searchQuery = constraint.toString();
					changeData();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// No work happens here; all effects are in publishResults, which receives the
					// constraint regardless of these null results.
					return null;
				}
			};
		}
	}
}

/*
 * Helpers for hotspot coordinates: turning the stored latitude and longitude strings into a map
 * LatLng, or null when either is empty, and opening a directions URL for them through an
 * ACTION_VIEW intent.
 */
package at.valronix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.valronix.android.model.Hotspot;

import com.google.android.gms.maps.model.LatLng;

public class Util {

	private static final String GOOGLE_MAPS_URL = "https://maps.google.com/maps?daddr=";

	@Nullable
	public static LatLng toLatLng(Hotspot hotspot) {
		double latitude = 0;
		double longitude = 0;

		// Both strings must be non-empty; text that is not a number makes Double.parseDouble throw
		// NumberFormatException.
		if (!hotspot.getGeoLatitude().isEmpty() && !hotspot.getGeoLongitude().isEmpty()) {
			latitude = Double.parseDouble(
						hotspot.getGeoLatitude()
			);
			longitude = Double.parseDouble(
						hotspot.getGeoLongitude()
			);
		} else {
			Log.e("valronix", "empty geo data for hotspot: " + hotspot);
			return null;
		}

		return new LatLng(
					latitude,
					longitude
		);
	}

	public static void openRouteToHotspot(@NonNull Context context, @NonNull Hotspot hotspot) {
		// The destination is appended as "latitude,longitude" from the raw strings, with no empty
		// check here.
		Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(
								GOOGLE_MAPS_URL + hotspot.getGeoLatitude() + "," + hotspot.getGeoLongitude()
					)
		);
		context.startActivity(intent);
	}
}

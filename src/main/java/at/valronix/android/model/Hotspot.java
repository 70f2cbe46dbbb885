package at.valronix.android.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * One hotspot. The public fields are named after the columns of the hotspots table, since DataStore
 * copies them by reflection; constants stay private.
 */
public class Hotspot implements ClusterItem {

	public String uid;
	public String name;
	public String street1;
	public String street2;
	public String postalCode;
	public String city;
	public String country;
	public String url;
	public String phone;
	public String email;
	public String geoLatitude;
	public String geoLongitude;
	public String coverage;
	public String logoSmall;
	public String logoMedium;
	public String logoLarge;
	public String categories;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getStreet1() {
		return street1;
	}

	public String getStreet2() {
		return street2;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCity() {
		return city;
	}

	public String getUrl() {
		return url;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getGeoLatitude() {
		return geoLatitude;
	}

	public String getGeoLongitude() {
		return geoLongitude;
	}

	public String getLogoSmall() {
		return logoSmall;
	}

	public String getLogoMedium() {
		return logoMedium;
	}

	public String getLogoLarge() {
		return logoLarge;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	/**
	 * Both coordinates are present and numeric.
	 */
	public boolean hasValidLocation() {
		try {
			Double.parseDouble(geoLatitude);
			Double.parseDouble(geoLongitude);
			return true;
		} catch (NullPointerException | NumberFormatException e) {
			return false;
		}
	}

	@Override
	public LatLng getPosition() {
		return new LatLng(Double.parseDouble(geoLatitude), Double.parseDouble(geoLongitude));
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getSnippet() {
		return street1;
	}

	/**
	 * No z-index of its own: the renderer's default applies.
	 */
	@Override
	public Float getZIndex() {
		return null;
	}

	/**
	 * Never throws and never returns null. Each field is read from the key of its name; a missing
	 * key or a JSON null leaves "". Any failure is logged, and the fields set before it stay.
	 */
	public static Hotspot toHotspot(JSONObject json) {
		Hotspot hotspot = new Hotspot();
		try {
			for (Field field : Hotspot.class.getFields()) {
				field.set(hotspot, json.isNull(field.getName()) ? "" : json.getString(field.getName()));
			}
		} catch (Exception e) {
			Log.e("valronix", "Exception parsing hotspot's JSON object", e);
		}
		Log.v("valronix", "parsed hotspot " + hotspot);
		return hotspot;
	}

	public String toString() {
		return "uid: " + uid + ", name " + name;
	}
}

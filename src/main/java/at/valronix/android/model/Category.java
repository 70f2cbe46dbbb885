/*
 * Holds a category with an id and German and English names, built from a JSON object by toCategory
 * and described for logging by toString.
 */
package at.valronix.android.model;

import android.util.Log;

import org.json.JSONObject;

public class Category {

	private static final String FIELD_UID = "uid";
	private static final String FIELD_NAME_DE = "nameDE";
	private static final String FIELD_NAME_EN = "nameEN";

	public String uid;
	public String nameDE;
	public String nameEN;

	public String getNameDE() {
		return nameDE;
	}

	public void setNameDE(String nameDE) {
		this.nameDE = nameDE;
	}

	public String getNameEN() {
		return nameEN;
	}

	public void setNameEN(String nameEN) {
		this.nameEN = nameEN;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Each key is read only if present, so an absent key leaves its field null; any exception is
	 * logged and the partly filled category is still returned, keeping fields set before the
	 * failure, so the result is never null.
	 */
	public static Category toCategory(JSONObject json) {
		Category category = new Category();
		try {
			if (json.has(FIELD_UID)) {
				category.setUid(json.getString(FIELD_UID));
			}
			if (json.has(FIELD_NAME_DE)) {
				category.setNameDE(json.getString(FIELD_NAME_DE));
			}
			if (json.has(FIELD_NAME_EN)) {
				category.setNameEN(json.getString(FIELD_NAME_EN));
			}
		} catch (Exception e) {
			Log.e("valronix", "Exception parsing category's JSON object", e);
		}
		Log.v("valronix", "parsed category " + category);
		return category;
	}

	public String toString() {
		// Null fields print as the text "null".
		return "uid: " + uid + ", nameDE " + nameDE + ", nameEN " + nameEN;
	}
}

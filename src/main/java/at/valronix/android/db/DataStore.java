/*
 * Keeps a local SQLite store of hotspots, categories, favourite hotspot uids and key/value
 * metadata, and maps rows to Hotspot and Category objects through reflection, using each public
 * field's name as the column name. Writes go through add/update pairs that fall back to the other
 * operation when a row is missing or already present, so callers can send either a fresh or a
 * repeated list. The hotspot queries share one selection builder that combines a free-text search
 * with a category filter; category filtering relies on the categories column being stored wrapped
 * in commas, which the hotspot value mapper enforces on every write. All public methods are
 * synchronized on the instance, and most of them close the database after use, so the helper opens
 * it again on the next call.
 */
package at.valronix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import at.valronix.android.model.Category;
import at.valronix.android.model.Hotspot;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns the helper's connection; the schema is built from the string constants below
 * and recreated whenever DB_VERSION rises.
 */
public class DataStore extends SQLiteOpenHelper {

	public static final String DB_NAME = "valronixHotspotDatabase";
    /**
     * Raising this value makes onUpgrade run on existing installs, which drops and rebuilds every
     * table.
     */
    private static final int DB_VERSION = 1;
    
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ";
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
    /**
     * Selection templates with a single placeholder; each call passes the key or uid as the only
     * selection argument.
     */
    private static final String WHERE_KEY = "key=?";
    private static final String WHERE_UID = "uid=?";
    
    private static final String HOTSPOT_TABLE_NAME = "hotspots";
    /**
     * Column names must match the public field names of Hotspot exactly, because the reflection
     * code reads and writes columns by field name.
     */
    private static final String HOTSPOT_COLS = 
        "uid TEXT PRIMARY KEY, name TEXT, street1 TEXT, street2 TEXT, postalCode TEXT, city TEXT, " +
        "country TEXT, url TEXT, phone TEXT, email TEXT, geoLatitude TEXT, geoLongitude TEXT, " +
        "coverage TEXT, logoSmall TEXT, logoMedium TEXT, logoLarge TEXT, categories TEXT";
    private static final String HOTSPOT_TABLE_CREATE = 
        CREATE_TABLE + HOTSPOT_TABLE_NAME + " (" + HOTSPOT_COLS + ");";
    
    private static final String META_TABLE_NAME = "meta";
    private static final String META_COLS = "key TEXT PRIMARY KEY, value TEXT";
    private static final String META_TABLE_CREATE = 
        CREATE_TABLE + META_TABLE_NAME + " (" + META_COLS + ");";
    
    private static final String CATEGORY_TABLE_NAME = "category";
    /**
     * Column names here likewise mirror the public fields of Category.
     */
    private static final String CATEGORY_COLS = "uid TEXT PRIMARY KEY, nameDE TEXT, nameEN TEXT";
    private static final String CATEGORY_TABLE_CREATE = 
        CREATE_TABLE + CATEGORY_TABLE_NAME + " (" + CATEGORY_COLS + ");";
    
    private static final String FAV_TABLE_NAME = "favorites";
    /**
     * Holds only the uids of hotspots marked as favourites; getCategorySelection reads it through
     * a subquery.
     */
    private static final String FAV_COLS = "uid TEXT PRIMARY KEY";
    private static final String FAV_TABLE_CREATE = 
        CREATE_TABLE + FAV_TABLE_NAME + " (" + FAV_COLS + ");";
    
    /**
     * Passed to getCategories: ORDER_CAT_DE sorts by nameDE, and any other value sorts by nameEN.
     */
    public static final int ORDER_CAT_DE = 1;
    public static final int ORDER_CAT_EN = 2;
    public static final String META_SINCE = "since";
    
    public DataStore(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }
    
    @Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL(HOTSPOT_TABLE_CREATE);
        db.execSQL(META_TABLE_CREATE);
        db.execSQL(CATEGORY_TABLE_CREATE);
        db.execSQL(FAV_TABLE_CREATE);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade discards all stored data, including the meta values, and also removes a
        // table named logo that onCreate never builds.
        db.execSQL(DROP_TABLE + HOTSPOT_TABLE_NAME + ";");
        db.execSQL(DROP_TABLE + META_TABLE_NAME + ";");
        db.execSQL(DROP_TABLE + CATEGORY_TABLE_NAME + ";");
        db.execSQL(DROP_TABLE + "logo;");
        db.execSQL(DROP_TABLE + FAV_TABLE_NAME + ";");
        // create tables
        onCreate(db);
    }
    
	/**
	 * Returns null when no row has this uid; the cursor is closed on both paths.
	 */
	public synchronized Hotspot getHotspot(String uid) {
	    SQLiteDatabase db = getWritableDatabase();
	    Cursor cursor = db.query(HOTSPOT_TABLE_NAME, null, WHERE_UID, new String[] {uid}, null, null, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            Hotspot hs = new Hotspot();
            // Each public Hotspot field is filled from the column of the same name; a reflection
            // failure is logged and that field stays unset.
            Field[] fields = Hotspot.class.getFields();
            for(Field field : fields) {
                String value = null;
                try {
                    value = cursor.getString(cursor.getColumnIndex(field.getName()));
                    field.set(hs, value);
                } catch (IllegalArgumentException e) {
                    Log.e("valronix", "IllegalArgumentException", e);
                } catch (IllegalAccessException e) {
                    Log.e("valronix", "IllegalAccessException", e);
                }
            }
            cursor.close();
            return hs;
        }
        cursor.close();
        return null;
	}
    
	/**
	 * Null entries in the list are skipped, and uids with no matching row delete nothing.
	 */
	public synchronized void deleteHotspots(List<String> hotspots) {
	    SQLiteDatabase db = getWritableDatabase();
	    for (String uid : hotspots) {
	        if (uid != null) {
	            db.delete(HOTSPOT_TABLE_NAME, WHERE_UID, new String[] {uid});
	        }
        }
	    db.close();
	}
	
    public synchronized void updateHotspots(List<Hotspot> hotspots) {
        SQLiteDatabase db = getWritableDatabase();
        for (Hotspot hotspot : hotspots) {
            // CONFLICT_IGNORE leaves the row untouched if the update would break a constraint; an
            // update count of zero or less is treated as a missing row and triggers an insert.
            int updated = db.updateWithOnConflict(HOTSPOT_TABLE_NAME, values(hotspot), WHERE_UID, new String[] {hotspot.getUid()}, SQLiteDatabase.CONFLICT_IGNORE);
            if (updated <= 0) {
                Log.w("valronix", "Hotspot " + hotspot.getName() + " should be updated but doesn't exist yet. Inserting it instead.");
                // values(hotspot) is built again here, so the comma wrapping of categories has
                // already been applied to the object by the first call.
                db.insert(HOTSPOT_TABLE_NAME, null, values(hotspot));
            } else {
                Log.d("valronix", "update of hotspot ok: " + hotspot.getName());
            }
        }
        db.close();
    }

    public synchronized void addHotspots(List<Hotspot> hotspots) {
        SQLiteDatabase db = getWritableDatabase();
        for (Hotspot hotspot : hotspots) {
            Log.v("valronix", "add hotspot to DB: " + hotspots);
            // insertWithOnConflict returns -1 when the uid primary key already exists, which is
            // the cue to update that row instead.
            long inserted = db.insertWithOnConflict(HOTSPOT_TABLE_NAME, null, values(hotspot), SQLiteDatabase.CONFLICT_IGNORE);
            if (inserted == -1) {
                Log.w("valronix", "hotspot " + hotspot.getName() + " already exists, updating it instead.");
                db.update(HOTSPOT_TABLE_NAME, values(hotspot), WHERE_UID, new String[] {hotspot.getUid()});
            } else {
                Log.d("valronix", "insert of hotspot ok: " + hotspot.getName());
            }
        }
        db.close();
    }
    
    public synchronized void addCategories(List<Category> categories) {
        // Rows are written through the database returned by getReadableDatabase.
        SQLiteDatabase db = getReadableDatabase();
        for (Category category : categories) {
            Log.v("valronix", "update category in DB: " + category);
            // Same insert-then-update fallback as addHotspots, keyed on the category uid.
            long inserted = db.insertWithOnConflict(CATEGORY_TABLE_NAME, null, values(category), SQLiteDatabase.CONFLICT_IGNORE);
            if (inserted == -1) {
                Log.w("valronix", "Category " + category.getNameDE() + " already exists, updating it instead");
                db.update(CATEGORY_TABLE_NAME, values(category), WHERE_UID, new String[] {category.getUid()});
            } else {
                Log.d("valronix", "update of category ok: " + category.getNameDE());
            }
        }
        db.close();
    }
    
    public synchronized void updateCategories(List<Category> categories) {
        SQLiteDatabase db = getReadableDatabase();
        for (Category category : categories) {
            Log.v("valronix", "update category in DB: " + category);
            // Mirror of addCategories: it tries the update first and inserts only when no row was
            // changed.
            long updated = db.updateWithOnConflict(CATEGORY_TABLE_NAME, values(category), WHERE_UID, new String[] {category.getUid()}, SQLiteDatabase.CONFLICT_IGNORE);
            if (updated <= 0) {
                Log.w("valronix", "No update of category: " + category.getNameDE() +", inserting it instead");
                db.insert(CATEGORY_TABLE_NAME, null, values(category));
            } else {
                Log.d("valronix", "update of category ok: " + category.getNameDE());
            }
        }
        db.close();
    }

    public synchronized void deleteCategories(List<String> categories) {
        SQLiteDatabase db = getWritableDatabase();
        for (String uid : categories) {
            if (uid != null) {
                db.delete(CATEGORY_TABLE_NAME, WHERE_UID, new String[] {uid});
            }
        }
        db.close();
    }

    public synchronized boolean isFav(String uid) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(FAV_TABLE_NAME, null, WHERE_UID, new String[] {uid}, null, null, null);
        // uid is the primary key of favorites, so the count here is 0 or 1.
        int rows = cursor.getCount();
        cursor.close();
        db.close();
        return rows != 0;
    }
    
    public synchronized void addFav(String uid) {
        SQLiteDatabase db = getWritableDatabase();
        // The existence check keeps a second add of the same uid from attempting a duplicate-key
        // insert.
        Cursor cursor = db.query(FAV_TABLE_NAME, null, WHERE_UID, new String[] {uid}, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        if (rows == 0) {
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            db.insert(FAV_TABLE_NAME, null, values);
        }
        db.close();
    }
    
    public synchronized void removeFav(String uid) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(FAV_TABLE_NAME, null, WHERE_UID, new String[] {uid}, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        // Deletes only when the row is present; with uid as primary key, one row is the only
        // non-empty case.
        if (rows == 1) {
            db.delete(FAV_TABLE_NAME, WHERE_UID, new String[] {uid});
        }
        db.close();
    }

    
	/**
	 * Copies every public Hotspot field into ContentValues under its own name and casts each value
	 * to String, so it relies on those fields being strings.
	 */
	private ContentValues values(Hotspot hotspot) {
	    ContentValues values = new ContentValues();
	    for(Field field : Hotspot.class.getFields()) {
	        try {
	            if ("categories".equals(field.getName())) {
	                // Mutates the passed hotspot: categories like "3,7" become ",3,7,", so the
	                // category filter can match "%,3,%" without also matching "13". A value
	                // already wrapped stays as it is.
	                if (!hotspot.getCategories().startsWith(",")) {
	                    hotspot.setCategories("," + hotspot.getCategories());
	                }
	                if (!hotspot.getCategories().endsWith(",")) {
	                    hotspot.setCategories(hotspot.getCategories() + ",");
	                }
	            }
	            
                values.put(field.getName(), (String) field.get(hotspot));
            } catch (IllegalArgumentException e) {
                Log.e("valronix", "IllegalArgumentException", e);
            } catch (IllegalAccessException e) {
                Log.e("valronix", "IllegalAccessException", e);
            }
	    }
	    return values;
	}
	
    /**
     * Same field-to-column copy as the hotspot version, without any reshaping of values.
     */
    private ContentValues values(Category category) {
        ContentValues values = new ContentValues();
        for(Field field : Category.class.getFields()) {
            try {
                values.put(field.getName(), (String) field.get(category));
            } catch (IllegalArgumentException e) {
                Log.e("valronix", "IllegalArgumentException", e);
            } catch (IllegalAccessException e) {
                Log.e("valronix", "IllegalAccessException", e);
            }
        }
        return values;
    }
    
    public synchronized Category[] getCategories(int order) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(CATEGORY_TABLE_NAME, null, null, null, null, null, 
                (order == ORDER_CAT_DE)?"nameDE":"nameEN");
        int size = cursor.getCount();
        if (size > 0) {
            cursor.moveToFirst();
            // Slot 0 is kept for the synthetic favourites entry, so three stored categories give
            // an array of four with rows at indexes 1 to 3.
            Category[] categories = new Category[size+1];
            for (int i=1; i<=cursor.getCount(); i++) {
                categories[i] = new Category();
                for(Field field : Category.class.getFields()) {
                    try {
                        field.set(categories[i], cursor.getString(cursor.getColumnIndex(field.getName())));
                    } catch (IllegalArgumentException e) {
                        Log.e("valronix", "IllegalArgumentException", e);
                    } catch (IllegalAccessException e) {
                        Log.e("valronix", "IllegalAccessException", e);
                    }
                }
                cursor.moveToNext();
            }
            db.close();
            cursor.close();
            // favourites
            Category favourites = new Category();
            favourites.setNameDE("Favoriten");
            favourites.setNameEN("Favourites");
            favourites.setUid("F");
            categories[0] = favourites;
            return categories;
        }
        // With an empty category table the result is empty and carries no favourites entry either.
        return new Category[0];
     }
	
    public synchronized void setValue(String key, String value) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.query(META_TABLE_NAME, null, WHERE_KEY, new String[] {key}, null, null, null);
        
        // insert returns the new row id or -1, and update returns the number of changed rows, so
        // in both branches a value above zero means the write took effect.
        long updated = -1;
        ContentValues values = new ContentValues();
        // do we have to insert?
        if (cursor.getCount() == 0) {
            values.put("key", key);
            values.put("value", value);
            updated = readableDatabase.insert(META_TABLE_NAME, null, values);
        } else {
            values.put("value", value);
            updated = readableDatabase.update(META_TABLE_NAME, values, WHERE_KEY, new String[] {key});
        }

        if (updated > 0) {
            Log.d("valronix", "update of value ok" + key);
        } else {
            Log.w("valronix", "No update of value " + key);
        }
        
        cursor.close();
        readableDatabase.close();
    }

    public synchronized String getValue(String key) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.query(META_TABLE_NAME, null, WHERE_KEY, new String[] {key}, null, null, null);
        String value = null;
        // Returns null when the key has never been stored.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        readableDatabase.close();
        return value;
    }
    
    public synchronized List<Hotspot> getAllHotspots() {
        // The returned cursor exposes the real uid column, so every field, uid included, is read
        // by its own name.
        Cursor cursor = getReadableHotspotCursorWithUid();
        cursor.moveToFirst();
        List<Hotspot> result = new ArrayList<Hotspot>();
        for (int i=0; i<cursor.getCount(); i++) {
            Hotspot hotspot = new Hotspot();
            for(Field field : Hotspot.class.getFields()) {
                try {
                    field.set(hotspot, cursor.getString(cursor.getColumnIndex(field.getName())));
                } catch (IllegalArgumentException e) {
                    Log.e("valronix", "IllegalArgumentException", e);
                } catch (IllegalAccessException e) {
                    Log.e("valronix", "IllegalAccessException", e);
                }
            }
            result.add(hotspot);
            
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }
    
    /**
     * A null array means no category filter and falls back to the unfiltered variant. An empty
     * array builds the selection "(0 )", which matches no rows.
     */
    public synchronized List<Hotspot> getAllHotspots(String[] categoryUids) {
        if (categoryUids == null) {
            return getAllHotspots();
        } else {
            // orderBy is null here, so the query gives rows in no particular order, and the int
            // order argument does not influence the result.
            Cursor cursor = getReadableHotspotCursorWithLogos(null, categoryUids, DataStore.ORDER_CAT_DE);
            cursor.moveToFirst();
            List<Hotspot> result = new ArrayList<Hotspot>();
            for (int i=0; i<cursor.getCount(); i++) {
                Hotspot hotspot = new Hotspot();
                for(Field field : Hotspot.class.getFields()) {
                    try {
                        if ("uid".equals(field.getName())) {
                            // The cursor renames uid to _id, so the uid field has to be read from
                            // that alias.
                            field.set(hotspot, cursor.getString(cursor.getColumnIndex("_id")));
                        } else {
                            field.set(hotspot, cursor.getString(cursor.getColumnIndex(field.getName())));
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e("valronix", "IllegalArgumentException", e);
                    } catch (IllegalAccessException e) {
                        Log.e("valronix", "IllegalAccessException", e);
                    }
                }
                result.add(hotspot);
                
                cursor.moveToNext();
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Select the hotspots that have a valid location.
     * 
     * @return Hotspots with valid location.
     */
    public synchronized List<Hotspot> getAllHotspotsWithValidLocation() {
        // Loads every hotspot row and keeps only those whose hasValidLocation check passes; the
        // filter runs in Java, after the query.
        Cursor cursor = getReadableHotspotCursorWithUid();
        cursor.moveToFirst();
        List<Hotspot> result = new ArrayList<Hotspot>();
        for (int i=0; i < cursor.getCount(); i++) {
            Hotspot hotspot = new Hotspot();
            for(Field field : Hotspot.class.getFields()) {
                try {
                    field.set(hotspot, cursor.getString(cursor.getColumnIndex(field.getName())));
                } catch (IllegalArgumentException e) {
                    Log.e("valronix", "IllegalArgumentException", e);
                } catch (IllegalAccessException e) {
                    Log.e("valronix", "IllegalAccessException", e);
                }
            }
            if (hotspot.hasValidLocation()) {
                result.add(hotspot);
            }
            
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }
    
    /**
     * Select the hotspots that have a valid location.
     * 
     * @param categoryUids Categories to display, null for all hotspots
     * @return Hotspots with valid location.
     */
	public synchronized List<Hotspot> getAllHotspotsWithValidLocation(String[] categoryUids) {
	    if (categoryUids == null) {
	        return getAllHotspotsWithValidLocation();
	    } else {
            // Same category-filtered cursor as getAllHotspots(String[]), followed by the same
            // location filter, applied in Java.
            Cursor cursor = getReadableHotspotCursorWithLogos(null, categoryUids, DataStore.ORDER_CAT_DE);
            cursor.moveToFirst();
            List<Hotspot> result = new ArrayList<Hotspot>();
            for (int i=0; i<cursor.getCount(); i++) {
                Hotspot hotspot = new Hotspot();
                for(Field field : Hotspot.class.getFields()) {
                    try {
                        if ("uid".equals(field.getName())) {
                            field.set(hotspot, cursor.getString(cursor.getColumnIndex("_id")));
                        } else {
                            field.set(hotspot, cursor.getString(cursor.getColumnIndex(field.getName())));
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e("valronix", "IllegalArgumentException", e);
                    } catch (IllegalAccessException e) {
                        Log.e("valronix", "IllegalAccessException", e);
                    }
                }
                if (hotspot.hasValidLocation()) {
                    result.add(hotspot);
                }
                
                cursor.moveToNext();
            }
            cursor.close();
            return result;
	    }
    }
	
    /**
     * Returns an open cursor; the caller is responsible for closing it.
     */
    public synchronized Cursor getReadableHotspotCursorWithUid() {
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = new String[] {
                "uid", "name ", "street1 ", "street2 ", 
                "postalCode ", "city ", "country ", "url ", "phone ", "email ", 
                "geoLatitude ", "geoLongitude ", "coverage ", "logoSmall ", 
                "logoMedium ", "logoLarge ", "categories" }; 
        return db.query(HOTSPOT_TABLE_NAME, cols, null, null, null, null, null);
    }	
    
    public synchronized Cursor getReadableHotspotCursorWithLogos(String orderBy, String[] categoryUids, int order) {
		// Passing an empty search string means getSearchSelection adds no search condition and no
		// arguments.
		return getReadableHotspotCursorWithLogos(orderBy, "", categoryUids, order);
	}
    
    public synchronized Cursor getReadableHotspotCursorWithLogos(String orderBy, String search, String[] categoryUids, int order) {
        // uid is aliased to _id, the column name Android cursor adapters expect. _ordername is the
        // lowercased name with ë, ä, ö and ü replaced by e, a, o and u, so "müller" becomes
        // "muller"; callers can pass _ordername as orderBy for a sort that ignores those marks.
        String[] cols = new String[] {
                "uid as _id", "name", "street1", "street2", 
                "postalCode", "city", "country", "hotspots.url", "phone", "email", 
                "geoLatitude","geoLongitude", "coverage", "logoSmall", 
                "logoMedium",  "logoLarge", "categories", "REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name),'\u00eb','e'),'\u00e4','a'),'\u00f6','o'),'\u00fc','u') as _ordername" };
        ArrayList<String> criteria = new ArrayList<String>();
        String selection = null;
        
        // search
        String searchSelection = getSearchSelection(search, criteria);
        
        // categories
        String categorySelection = getCategorySelection(categoryUids, criteria);

        // combine search and category criteria
        if (searchSelection != null && categorySelection != null) {
            selection = searchSelection + " and " + categorySelection;
        } else if (searchSelection != null){
            selection = searchSelection;
        } else if (categorySelection != null){
            selection = categorySelection;
        }
    
        // The argument order in criteria matches the placeholder order in the selection built
        // above.
        String[] criteriaStrings = getCriteriaStrings(criteria);
        SQLiteDatabase db = getReadableDatabase();
        // The order parameter is not used in the query; only orderBy decides the sort.
        return db.query(HOTSPOT_TABLE_NAME, cols, selection,
                    criteriaStrings, null, null, orderBy);
    }
    
    /**
     * Runs the search/category query and turns every row into a Hotspot; the cursor is closed
     * inside getHotspotsFromCursor.
     */
    public synchronized List<Hotspot> getAllHotspotsWithSearch(String orderBy, String search, String[] categoryUids, int order) {
        Cursor cursor = getReadableHotspotCursorWithLogos(orderBy, search, categoryUids, order);
        return getHotspotsFromCursor(cursor);
    }
    
    /**
     * Consumes the cursor from the first row to the last and then closes it, so it must not be
     * reused afterwards. It expects the _id alias for uid.
     */
    private List<Hotspot> getHotspotsFromCursor(Cursor cursor) {
        cursor.moveToFirst();
        List<Hotspot> result = new ArrayList<Hotspot>();
        for (int i=0; i<cursor.getCount(); i++) {
            Hotspot hotspot = new Hotspot();
            for(Field field : Hotspot.class.getFields()) {
                try {
                    if ("uid".equals(field.getName())) {
                        field.set(hotspot, cursor.getString(cursor.getColumnIndex("_id")));
                    } else {
                        field.set(hotspot, cursor.getString(cursor.getColumnIndex(field.getName())));
                    }
                } catch (IllegalArgumentException e) {
                    Log.e("valronix", "IllegalArgumentException", e);
                } catch (IllegalAccessException e) {
                    Log.e("valronix", "IllegalAccessException", e);
                }
            }
            result.add(hotspot);
            
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }
        
    /**
     * Returns null instead of an empty array when there are no placeholders, so the query runs
     * without selection arguments.
     */
    private String[] getCriteriaStrings(List<String> criteria) {
        String[] criteriaStrings = null;
        if (criteria.size() > 0) {
            criteriaStrings = criteria.toArray(new String[]{""});
        }
        return criteriaStrings;
    }

	private String getSearchSelection(String search,
			List<String> criteria) {
		String selection =  null;
        if (search != null && search.length() > 0) {
            // Lowercases the term and wraps it in wildcards, so "Wien" becomes "%wien%" and
            // matches anywhere inside the compared text.
            search = "%" + search.toLowerCase() + "%";
            // Six copies of the pattern are added, one for each "?" in the selection below; the
            // two counts must change together.
            for (int i = 0; i < 6; i++) {
                criteria.add(search);
            }
            // postalCode and country are compared without LOWER, while the other four columns are
            // lowercased before the match.
            selection = "(LOWER(name) like ? or LOWER(street1) like ? or LOWER(street2) like ? or postalCode like ? or LOWER(city) like ? or country like ?)";
        }
        return selection;
	}

	private String getCategorySelection(String[] categoryUids,
			List<String> criteria) {
		String selection;
        if (categoryUids != null) {
            // Starting with "0" lets every uid append " or ..." uniformly. For {"3","F"} the
            // result is "(0  or categories like ? or categories like ? or _id in (select uid from
            // favorites))" with the arguments "%,3,%" and "%,F,%".
            selection = "(0 ";
            for (String uid : categoryUids) {
                if (uid != null) {
                    selection += " or categories like ?";
                    // The commas around the uid depend on the comma-wrapped categories values
                    // written by values(Hotspot).
                    criteria.add("%," + uid + ",%");
                    
                    if ("F".equals(uid)) {
                        // The uid "F" also matches hotspots whose uid appears in the favorites
                        // table, through the _id alias.
                        selection += " or _id in (select uid from favorites)";
                    }
                }
            }
            selection += ")";
        } else {
            selection = null;
        }
        return selection;
	}

}

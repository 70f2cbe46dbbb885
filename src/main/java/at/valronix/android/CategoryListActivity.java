/*
 * Shows every category from DataStore as a multiple-choice list, named and ordered in German when
 * the default locale's language is German and in English otherwise, with the rows checked whose
 * uid is in the incoming CAT_IDS extra. The OK button collects the uids of the checked rows in
 * list order and returns them with RESULT_OK. The toolbar's navigation button finishes without
 * setting a result.
 */
package at.valronix.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import at.valronix.android.db.DataStore;
import at.valronix.android.model.Category;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The category filter: lists the categories, Favourites first, with the uids of CAT_IDS checked,
 * and returns the checked uids in CAT_IDS. Nothing checked returns an empty array.
 */
public class CategoryListActivity extends AppCompatActivity {

    public static final String CAT_IDS = "CAT_IDS";

    /**
     * Row i of the list shows categories[i]; both the initial checking and the returned uids
     * depend on this shared index.
     */
    private Category[] categories;
    private ListView categoryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);

        // Compares only the language, so any German-language locale picks the German names and the
        // German sort order.
        boolean german = Locale.GERMAN.getLanguage().equals(Locale.getDefault().getLanguage());
        DataStore store = new DataStore(this);
        categories = store.getCategories(german ? DataStore.ORDER_CAT_DE : DataStore.ORDER_CAT_EN);
        // The store is needed only for this one read; the array stays usable after close.
        store.close();

        String[] names = new String[categories.length];
        for (int i = 0; i < categories.length; i++) {
            names[i] = german ? categories[i].getNameDE() : categories[i].getNameEN();
        }
        categoryList = findViewById(R.id.category_list);
        categoryList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        String[] given = getIntent().getStringArrayExtra(CAT_IDS);
        // A missing extra leaves every row unchecked instead of failing on null.
        List<String> checked = given == null ? new ArrayList<>() : Arrays.asList(given);
        for (int i = 0; i < categories.length; i++) {
            categoryList.setItemChecked(i, checked.contains(categories[i].getUid()));
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        findViewById(R.id.category_ok).setOnClickListener(view -> returnCheckedCategories());
    }

    private void returnCheckedCategories() {
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < categories.length; i++) {
            if (categoryList.isItemChecked(i)) {
                uids.add(categories[i].getUid());
            }
        }
        Intent result = new Intent();
        // With nothing checked this is a zero-length array, never null, so the caller can tell an
        // empty choice from a cancelled screen.
        result.putExtra(CAT_IDS, uids.toArray(new String[0]));
        setResult(RESULT_OK, result);
        finish();
    }
}

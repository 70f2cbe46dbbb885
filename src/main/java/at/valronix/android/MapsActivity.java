/*
 * Standalone map screen: loads the map layout, then sets up the map through the inherited
 * setUpMap.
 */
package at.valronix.android;

import android.os.Bundle;

public class MapsActivity extends ValronixMapActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        setUpMap();
    }
}

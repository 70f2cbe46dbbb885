/*
 * Builds the info window contents for a marker whose tag is a Hotspot: the name, then street1 and
 * "postalCode city" on two lines. Returning null from getInfoWindow keeps the map's own frame
 * around these contents.
 */
package at.valronix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.valronix.android.model.Hotspot;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The info window of a hotspot's marker shows its name and address; other markers keep the map's
 * default window.
 */
public class HotspotInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Context context;

    public HotspotInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A null tag also fails instanceof, so an untagged marker gets null here as well.
        if (!(marker.getTag() instanceof Hotspot)) {
            return null;
        }
        Hotspot hotspot = (Hotspot) marker.getTag();
        // Inflated with no parent because the map places the returned view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.info_window, null);
        ((TextView) view.findViewById(R.id.info_name)).setText(hotspot.getName());
        ((TextView) view.findViewById(R.id.info_address))
                .setText(hotspot.getStreet1() + "\n" + hotspot.getPostalCode() + " " + hotspot.getCity());
        return view;
    }
}

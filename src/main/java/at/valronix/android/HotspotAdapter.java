/*
 * Binds a list of Hotspot objects to RecyclerView rows inflated from list_item. Each row shows a
 * logo loaded by Glide, the name, street1 and "postalCode city". setData swaps in a new list and
 * setLastLocation stores the reference point; both redraw every row. The distance text appears
 * only in a LOCATION list, once a location is set and the hotspot's coordinates parse. A click on
 * a row passes that row's hotspot to the listener.
 */
package at.valronix.android;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import at.valronix.android.model.Hotspot;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of hotspots: logo, name, street, postal code with city, and for a LOCATION list the distance
 * from the last location.
 */
public class HotspotAdapter extends RecyclerView.Adapter<HotspotAdapter.ViewHolder> {

    /**
     * Fixed at construction; only LOCATION makes rows show a distance.
     */
    public enum HotspotListType {
        LOCATION, POSTAL_CODE, CITY
    }

    public interface OnHotspotClickListener {
        void onHotspotClick(Hotspot hotspot);
    }

    /**
     * A logoSize equal to this picks the small logo URL; any other value picks the medium one.
     */
    private static final int LOGO_SMALL = 1;

    private final HotspotListType type;
    private final int logoSize;
    private final OnHotspotClickListener listener;
    /**
     * Starts empty so that getItemCount is 0 before the first setData.
     */
    private List<Hotspot> data = new ArrayList<>();
    private Location lastLocation;

    public HotspotAdapter(HotspotListType type, int logoSize, OnHotspotClickListener listener) {
        this.type = type;
        this.logoSize = logoSize;
        this.listener = listener;
    }

    public void setData(List<Hotspot> data) {
        // Keeps the caller's list itself, so a later change to it shows only after another setData
        // or setLastLocation.
        this.data = data;
        notifyDataSetChanged();
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Hotspot hotspot = data.get(position);
        String logoUrl = logoSize == LOGO_SMALL ? hotspot.getLogoSmall() : hotspot.getLogoMedium();
        Glide.with(holder.logo).load(logoUrl)
                .apply(new RequestOptions().centerInside().placeholder(R.drawable.valronix_bubble))
                .into(holder.logo);
        holder.name.setText(hotspot.getName());
        holder.street.setText(hotspot.getStreet1());
        holder.city.setText(hotspot.getPostalCode() + " " + hotspot.getCity());
        // The GONE branch is needed because holders are reused, and a row that last showed a
        // distance must not keep it.
        if (type == HotspotListType.LOCATION && lastLocation != null && hotspot.hasValidLocation()) {
            holder.distance.setText(formatDistance(hotspot));
            holder.distance.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setVisibility(View.GONE);
        }
        // Set again on every bind so that a reused row reports the hotspot it shows now, not an
        // earlier one.
        holder.itemView.setOnClickListener(v -> listener.onHotspotClick(hotspot));
    }

    /**
     * Parsing the strings cannot fail here because the only caller checks hasValidLocation first.
     * For 850.7 m the int cast gives "850 m"; for 1234 m the result is "1.2 km", or "1,2 km" in a
     * locale that uses a decimal comma.
     */
    private String formatDistance(Hotspot hotspot) {
        Location location = new Location("hotspot");
        location.setLatitude(Double.parseDouble(hotspot.getGeoLatitude()));
        location.setLongitude(Double.parseDouble(hotspot.getGeoLongitude()));
        float meters = lastLocation.distanceTo(location);
        if (meters < 1000) {
            return (int) meters + " m";
        }
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final TextView street;
        final TextView city;
        final TextView distance;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.item_logo);
            name = itemView.findViewById(R.id.item_name);
            street = itemView.findViewById(R.id.item_street);
            city = itemView.findViewById(R.id.item_city);
            distance = itemView.findViewById(R.id.item_distance);
        }
    }
}

/*
 * Feeds an auto-complete drop-down with place names that the platform geocoder finds for the typed
 * text. The filter's background step calls findCities with the text. Its result step, on the UI
 * thread, swaps in the new list and asks the list view to refresh. getCount, getItem and getView
 * then read that list. The list is always replaced whole and never edited in place.
 */
package id.telepon.android.widget;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import id.telepon.android.R;

/**
 * Suggests the names of cities that match the typed text, from the platform's geocoder.
 */
public class CitiesAutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * At most this many addresses are asked of the geocoder, so at most ten names show; repeated
     * names can make it fewer.
     */
    private static final int MAX_RESULTS = 10;

    private final Context context;
    private List<String> cities = new ArrayList<>();

    public CitiesAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public String getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, and otherwise inflates the platform's one-line
        // drop-down row, which is a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(getItem(position));
        return view;
    }

    private List<String> findCities(String text) {
        // A LinkedHashSet drops repeated names and keeps the geocoder's order; a device without a
        // geocoder or a failed lookup yields an empty list.
        Set<String> names = new LinkedHashSet<>();
        if (!Geocoder.isPresent()) {
            return new ArrayList<>(names);
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(text, MAX_RESULTS);
            for (Address address : addresses) {
                // Falls back to the sub-admin area when an address has no locality; addresses with
                // neither are skipped.
                String city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
                if (city != null) {
                    // With a country the entry reads "city, country": locality Bandung and country
                    // Indonesia give "Bandung, Indonesia".
                    names.add(address.getCountryName() != null ? city + ", " + address.getCountryName() : city);
                }
            }
        } catch (IOException e) {
            // No suggestions without the geocoder's service.
        }
        return new ArrayList<>(names);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves the results empty, with count zero.
                if (constraint != null) {
                    List<String> found = findCities(constraint.toString());
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero matches the previous list stays in cities, and the view is only told
                // the data is invalid.
                if (results != null && results.count > 0) {
                    cities = (List<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}

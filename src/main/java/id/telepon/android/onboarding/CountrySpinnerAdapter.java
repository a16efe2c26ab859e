/*
 * Shows each Country as a row of layoutRes, with its name and its dial prefix written with a plus
 * sign. The dropdown list reuses the same row. layoutRes must contain views with the ids
 * country_name and country_prefix.
 */
package id.telepon.android.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import id.telepon.android.R;

/**
 * Shows each country as its name and dial prefix.
 */
public class CountrySpinnerAdapter extends ArrayAdapter<Country> {

	private final int layoutRes;

	public CountrySpinnerAdapter(Context context, int layoutRes, List<Country> countries) {
		super(context, layoutRes, countries);
		this.layoutRes = layoutRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused as it is. A new row is inflated without being attached,
		// and the parent supplies only its layout parameters.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
		Country country = getItem(position);
		((TextView) view.findViewById(R.id.country_name)).setText(country.mName);
		((TextView) view.findViewById(R.id.country_prefix)).setText("+" + country.mDialPrefix);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Dropdown rows look the same as the row shown in the closed spinner.
		return getView(position, convertView, parent);
	}
}

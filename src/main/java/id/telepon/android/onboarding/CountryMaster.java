/*
 * A process-wide singleton that reads countries.csv once, on the first getInstance; every later
 * call returns the same list, whatever context it is given. A failed read surfaces from
 * getInstance as an IllegalStateException.
 */
package id.telepon.android.onboarding;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The countries shipped with the app (assets/countries.csv: ISO code, dial prefix, name per
 * line), in the file's order.
 */
public class CountryMaster {

	private static CountryMaster instance;

	private final ArrayList<Country> countries = new ArrayList<>();

	private CountryMaster(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("countries.csv"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split(",", 3);
					if (fields.length == 3) {
						// The file's order is ISO, prefix, name, but the constructor takes ISO,
						// name, prefix, so the fields are swapped here. The limit of 3 keeps any
						// commas inside the name.
						countries.add(new Country(fields[0].trim(), fields[2].trim(), fields[1].trim()));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read the country list", e);
		}
	}

	public static synchronized CountryMaster getInstance(Context context) {
		if (instance == null) {
			// The application context is kept instead of the caller's context, so no activity is
			// held by the static field.
			instance = new CountryMaster(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the list itself, not a copy, so a change made by one caller is seen by all.
	 */
	public ArrayList<Country> getCountries() {
		return countries;
	}

	public Country getCountryByIso(String iso) {
		for (Country country : countries) {
			// The match ignores case, so "id" and "ID" both find the same country; the result is
			// null when none matches.
			if (country.mCountryIso.equalsIgnoreCase(iso)) {
				return country;
			}
		}
		return null;
	}

	public Country getCountryByPosition(int position) {
		// Positions follow the file's order, and one out of range throws
		// IndexOutOfBoundsException.
		return countries.get(position);
	}
}

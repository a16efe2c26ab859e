/*
 * Returns the phone's country ISO code, taking the first non-empty value in order from the SIM,
 * the network and the saved preference.
 */
package id.telepon.android.inject;

import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;

import java.util.Locale;

/**
 * Tells which country the phone is in: the SIM's country, else the network's, else the country
 * saved at sign-up. The ISO code is upper case, e.g. "ID".
 */
public class CountryDetector {

	@Inject TelephonyManager telephonyManager;
	@Inject SharedPreferences preferences;

	public String getCountry() {
		String country = telephonyManager.getSimCountryIso();
		if (country == null || country.isEmpty()) {
			country = telephonyManager.getNetworkCountryIso();
		}
		if (country == null || country.isEmpty()) {
			// The preference defaults to an empty string, so when all three sources are missing
			// the result is "".
			country = preferences.getString("country", "");
		}
		// Locale.US keeps upper-casing independent of the device language; a Turkish locale, for
		// example, would turn "id" into "İD".
		return country.toUpperCase(Locale.US);
	}
}

/*
 * Holds one sign-up country. toString builds the label "Indonesia (+62)" from the name "Indonesia"
 * and the prefix "62", so the prefix is stored without its plus sign.
 */
package id.telepon.android.onboarding;

/**
 * A country the user can sign up from.
 */
public class Country {

	public String mCountryIso;
	public String mName;
	public String mDialPrefix;

	public Country(String countryIso, String name, String dialPrefix) {
		mCountryIso = countryIso;
		mName = name;
		mDialPrefix = dialPrefix;
	}

	@Override
	public String toString() {
		return mName + " (+" + mDialPrefix + ")";
	}
}

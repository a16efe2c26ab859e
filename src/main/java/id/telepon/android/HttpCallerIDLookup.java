/*
 * Asks the server through ApiManager with the detected country, and turns the reply into a result.
 * A not-found reply becomes NoResultException, and any request failure becomes
 * IllegalStateException.
 */
package id.telepon.android;

import com.google.inject.Inject;

import id.telepon.android.api.ApiManager;
import id.telepon.android.inject.CountryDetector;

/**
 * Looks numbers up on the app's server, for the country the phone is in.
 */
public class HttpCallerIDLookup implements CallerIDLookup {

	@Inject CountryDetector countryDetector;

	@Override
	public CallerIDResult lookup(CharSequence phoneNumber) throws NoResultException {
		CallerIDResult result;
		try {
			result = new ApiManager(TeleponApp.getContext()).lookupNumber(phoneNumber.toString(), countryDetector.getCountry());
		} catch (Exception e) {
			throw new IllegalStateException("Lookup failed: " + e.getMessage(), e);
		}
		// This check sits outside the try, so NoResultException reaches the caller unwrapped.
		if (!result.isFound()) {
			throw new NoResultException();
		}
		return result;
	}
}

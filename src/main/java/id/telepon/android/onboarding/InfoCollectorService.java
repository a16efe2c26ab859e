/*
 * Collects the sign-up details on the IntentService worker thread. startInitialCollection starts
 * the service, and onHandleIntent builds three JSON objects: the contact count, the network and
 * the device. All three go into the preferences as strings in one edit. For example, reg_contacts
 * holds {"count":42}.
 */
package id.telepon.android.onboarding;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.inject.Inject;

import id.telepon.android.util.Log;
import roboguice.RoboGuice;

/**
 * Collects what device registration sends with the sign-up (the number of contacts, the network
 * and the device) into the reg_contacts, reg_network and reg_device preferences, then sets
 * info_collected.
 */
public class InfoCollectorService extends IntentService {

	private static final String TAG = InfoCollectorService.class.getSimpleName();

	@Inject SharedPreferences preferences;

	public InfoCollectorService() {
		super("InfoCollectorService");
	}

	public static void startInitialCollection(Context context) {
		context.startService(new Intent(context, InfoCollectorService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService is not a RoboGuice service, so the fields are injected by hand here before
		// onHandleIntent reads preferences.
		RoboGuice.getInjector(getApplication()).injectMembers(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JsonObject contacts = new JsonObject();
		try {
			// Only the row count is used, so the query asks for the _ID column alone. A null
			// cursor or a missing permission gives a count of 0, the same as an empty address
			// book.
			Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[]{ContactsContract.Contacts._ID}, null, null, null);
			contacts.addProperty("count", c == null ? 0 : c.getCount());
			if (c != null) {
				c.close();
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Contacts not readable: " + e.getMessage());
			contacts.addProperty("count", 0);
		}

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		JsonObject network = new JsonObject();
		network.addProperty("operator", tm.getNetworkOperatorName());
		network.addProperty("country", tm.getNetworkCountryIso());
		network.addProperty("roaming", tm.isNetworkRoaming());

		JsonObject device = new JsonObject();
		device.addProperty("manufacturer", Build.MANUFACTURER);
		device.addProperty("model", Build.MODEL);
		device.addProperty("sdk", Build.VERSION.SDK_INT);

		// commit writes synchronously, which is acceptable on this worker thread. info_collected
		// is written in the same edit, so it never becomes true without the three strings.
		preferences.edit()
				.putString("reg_contacts", contacts.toString())
				.putString("reg_network", network.toString())
				.putString("reg_device", device.toString())
				.putBoolean("info_collected", true)
				.commit();
	}
}

package id.telepon.android;

import android.app.Application;
import android.content.Context;
import android.telecom.TelecomManager;

/**
 * The application object. It keeps the one instance so that services and helpers can reach it.
 */
public class TeleponApp extends Application {

	private static TeleponApp instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static TeleponApp getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * The platform's call control, which ends and answers calls.
	 */
	public TelecomManager getTelephony() {
		return (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
	}
}

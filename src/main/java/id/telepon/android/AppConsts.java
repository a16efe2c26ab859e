/*
 * Gathers shared constants: database location, external-storage paths, thumbnail limits,
 * preference keys, notification IDs and service keys. Static final ones are compile-time constants
 * inlined into callers; the few non-final ones can be reassigned at runtime.
 */
package id.telepon.android;

/**
 *
 * System and User Preference Keys / Constants.
 *
 */

public class AppConsts {

	/**
	 * Enable/Disable the lock screen.
	 */
	public final static boolean ENABLE_LOCK_SCREEN = false;

	// In-App Database Management
	public static String PHONEBOOK_DB_PATH = "/data/data/id.telepon.android/databases/";
	public static String PHONEBOOK_DB_NAME = "phonebook";
	/**
	 * Being a compile-time constant, a change here needs dependent classes recompiled.
	 */
	public static final int PHONEBOOK_DB_VERSION = 2;

	// External Storage directory structure
	public final static String EXTERNAL_APP_DIRECTORY = "Telepon";
	/**
	 * Constant concatenation is folded at compile time, giving relative paths like
	 * Telepon/thumbnails with no leading slash.
	 */
	public final static String CACHE_DIRECTORY = EXTERNAL_APP_DIRECTORY + "/thumbnails";
	public final static String PDF_DIRECTORY = EXTERNAL_APP_DIRECTORY + "/pdfs";
	public final static String IMAGE_DIRECTORY = EXTERNAL_APP_DIRECTORY + "/pictures";
	/**
	 * Unlike the other directories, this one is not nested under the app folder.
	 */
	public final static String OCR_DATA_DIRECTORY = "tessdata";
	
	// Default Thumbnail size and format
	public final static String THUMBNAIL_SUFFIX = "png";
	/**
	 * Width and height share the 512 limit, so the bound is square.
	 */
	public final static int MAX_THUMB_WIDTH = 512;
	public final static int MAX_THUMB_HEIGHT = 512;

	// System Preferences Value assignment
	public final static String PREF_LAST_IDLE_PERIOD = "last_idle_period";
	public final static String PREF_LAST_ACTIVITY = "last_activity";
	public final static String PREF_REG_KEY = "dev_registered";
	public final static String PREF_DEVICE_TOKEN = "dev_token";

	public final static String PREF_STAT_BATTERY_CHARGING = "stat_battery_charging";
	public final static String PREF_STAT_BATTERY_PERCENTAGE = "stat_battery_percentage";
	public final static String PREF_STAT_BATTERY_CHARGER = "stat_battery_charger";
	public final static String PREF_STAT_BATTERY_TIMESTAMP = "stat_battery_timestamp";
	
	public final static String PREF_STAT_NETWORK_TIMESTAMP = "stat_network_timestamp";
	public final static String PREF_STAT_NETWORK_ROAMING = "stat_network_roaming";
	public final static String PREF_STAT_NETWORK_SIGNAL = "stat_network_signal";
	
	// Notification Identifiers
	public final static int NOTIFICATION_PUSH_MSG_ID = 10001;
	/**
	 * Each notification kind has its own ID, so one kind does not replace another when posted.
	 */
	public final static int NOTIFICATION_PRIORITY_CALL_ID = 20002;
	public final static int NOTIFICATION_MISSED_CALL_ID = 20001;
	// Google Cloud Messaging
	public final static String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

	
	// Service Keys
	public static String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	public static String LOGGLY_TOKEN = "YOUR_LOGGLY_TOKEN";
	
}

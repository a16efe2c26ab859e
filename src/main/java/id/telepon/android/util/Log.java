/*
 * Mirrors each log call to android.util.Log and to the Loggly library, gated by the LOG flag. Any
 * exception from the Loggly call is caught and discarded, so only the Android side can throw from
 * these methods.
 */
package id.telepon.android.util;

import com.inrista.loggliest.Loggly;

/**
 * Log wrapper that writes both to the Android log and to Loggly.
 */
public class Log {
    /**
     * Compile-time constant; setting it false makes every method here do nothing.
     */
    static final boolean LOG = true;

    public static void i(String tag, String string) {
        if (LOG) {
            android.util.Log.i(tag, string);
            // The Android log is written first, so the entry reaches logcat even if the Loggly
            // call throws.
            try {
                Loggly.i(tag, string);
            } catch (Exception e) {
            }
        }
    }

    public static void e(String tag, String string) {
        if (LOG) {
            android.util.Log.e(tag, string);
            try {
                Loggly.e(tag, string);
            } catch (Exception e) {
            }
        }
    }

    public static void e(String tag, String string, Exception e) {
        if (LOG) {
            android.util.Log.e(tag, string, e);
            try {
                Loggly.e(tag, string);
            } catch (Exception ex) {
            }
        }
    }

    public static void d(String tag, String string) {
        if (LOG) {
            android.util.Log.d(tag, string);
            try {
                Loggly.d(tag, string);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Passes the exception to both logs, not only the message.
     */
    public static void d(String tag, String string, Exception e) {
        if (LOG) {
            android.util.Log.d(tag, string, e);
            try {
                Loggly.d(tag, string, e);
            } catch (Exception ex) {
            }
        }
    }

    public static void v(String tag, String string) {
        if (LOG) {
            android.util.Log.v(tag, string);
            try {
                Loggly.v(tag, string);
            } catch (Exception e) {
            }
        }
    }

    public static void w(String tag, String string) {
        if (LOG) {
            android.util.Log.w(tag, string);
            try {
                Loggly.w(tag, string);
            } catch (Exception e) {
            }
        }
    }

    public static void w(String tag, String string, Exception e) {
        if (LOG) {
            android.util.Log.w(tag, string, e);
            try {
                Loggly.w(tag, string, e);
            } catch (Exception ex) {
            }
        }
    }
}

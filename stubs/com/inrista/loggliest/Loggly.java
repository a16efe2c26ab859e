// Stand-in for the Loggly remote-logging client (not served by any registry; the service can't be
// reached from here): it writes to the device log instead.
package com.inrista.loggliest;

public class Loggly {
    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }
    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
    public static void d(String tag, String msg, Throwable tr) { android.util.Log.d(tag, msg, tr); }
    public static void v(String tag, String msg) { android.util.Log.v(tag, msg); }
    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }
    public static void w(String tag, String msg, Throwable tr) { android.util.Log.w(tag, msg, tr); }
}

// Stand-in for Crashlytics (not served by any registry; crash reporting is a service that can't be had here).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty: unlike the real kit, it reports no crashes.
 */
public class Crashlytics extends Kit {
}

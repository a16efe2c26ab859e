/*
 * Converts density-independent pixels to rounded pixels; 10 dp at density 1.5 gives 15.
 */
package id.telepon.android.util;

import android.content.Context;

public class DeviceInfoHelper {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

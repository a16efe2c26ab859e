/*
 * Callback that receives the detected gesture code and the detector's context.
 */
package id.telepon.android.util;

import android.content.Context;

public interface GestureDetectedListener {
    public void onGestureDetected(int gesture, Context ctx);
}

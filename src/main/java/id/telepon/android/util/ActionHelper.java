/*
 * Plays the bell sound resource through a new AudioPlayer on each call.
 */
package id.telepon.android.util;

import android.content.Context;

import id.telepon.android.R;

public class ActionHelper {
    public static void buzz(Context ctx) {
        AudioPlayer player = new AudioPlayer();
        player.play(ctx, R.raw.bell);
    }
}

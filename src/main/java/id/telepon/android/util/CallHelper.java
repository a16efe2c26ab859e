/*
 * Switches call audio to the speakerphone through the system AudioManager; a private method
 * vibrates the device for 200 milliseconds.
 */
package id.telepon.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

public class CallHelper {
	public static void activateSpeakerPhone(Context ctx) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        boolean speakerIsOn = am.isSpeakerphoneOn();
		// Writes only when the speaker is off, leaving an active speaker untouched.
		if (!speakerIsOn) {
		    am.setSpeakerphoneOn(true);
		}
	}

    private void vibrate(Context ctx) {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }
}

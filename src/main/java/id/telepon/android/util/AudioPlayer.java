/*
 * Holds at most one MediaPlayer. play releases any sound still playing before it creates the next
 * one, and the completion listener releases the player when the sound ends, leaving the field
 * null.
 */
package id.telepon.android.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a raw sound resource once and releases the player when it ends.
 */
public class AudioPlayer {

    private MediaPlayer mediaPlayer;

    public void play(Context context, int rawRes) {
        stop();
        mediaPlayer = MediaPlayer.create(context, rawRes);
        // MediaPlayer.create returns null when the resource can't be prepared; the failure is
        // logged and nothing plays.
        if (mediaPlayer == null) {
            Log.e("AudioPlayer", "Unable to play sound " + rawRes);
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mediaPlayer.start();
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

/*
 * Wraps the platform TextToSpeech engine. The first speak creates the engine with this object as
 * its init listener. Text that arrives before init completes is held and replayed in onInit. Every
 * method is synchronized because onInit arrives separately from the callers.
 */
package id.telepon.android.inject;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import com.google.inject.Inject;

import java.util.HashMap;

/**
 * Speaks text through the platform's text-to-speech engine. Text asked for before the engine is
 * ready is spoken once it is.
 */
public class TextToSpeechHelper implements TextToSpeech.OnInitListener {

    @Inject Application application;

    private TextToSpeech tts;
    /**
     * True only after a successful init; it stays false after a failed one.
     */
    private boolean ready;
    private String pending;
    private HashMap<String, String> pendingParams;

    @Override
    public synchronized void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pending != null) {
            // The held text is replayed with QUEUE_FLUSH, whatever queue mode it was originally
            // passed with.
            tts.speak(pending, TextToSpeech.QUEUE_FLUSH, pendingParams);
            pending = null;
        }
    }

    public synchronized void speak(String text, int queueMode, HashMap<String, String> params) {
        if (tts == null) {
            tts = new TextToSpeech(application, this);
        }
        if (ready) {
            tts.speak(text, queueMode, params);
        } else {
            // Only the latest text is kept, so earlier text that is still waiting is overwritten.
            pending = text;
            pendingParams = params;
        }
    }

    public synchronized void stop() {
        pending = null;
        if (tts != null) {
            tts.stop();
        }
    }

    public synchronized void shutdown() {
        // After shutdown, the next speak builds a new engine and waits for its init again.
        stop();
        if (tts != null) {
            tts.shutdown();
            tts = null;
            ready = false;
        }
    }
}

// Stand-in for the persistentsearch library (not served by any registry): voice input through the
// platform's speech recognizer; the results come back to the activity under the request code.
package org.cryse.widget.persistentsearch;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

public class DefaultVoiceRecognizerDelegate extends VoiceRecognitionDelegate {
    private final Activity activity;
    private final int requestCode;

    public DefaultVoiceRecognizerDelegate(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    private Intent intent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    }

    @Override
    public boolean isVoiceRecognitionAvailable() {
        return !activity.getPackageManager().queryIntentActivities(intent(), 0).isEmpty();
    }

    @Override
    public void onStartVoiceRecognition() {
        activity.startActivityForResult(intent(), requestCode);
    }
}

// Stand-in for the persistentsearch library (not served by any registry): starts voice input.
package org.cryse.widget.persistentsearch;

public abstract class VoiceRecognitionDelegate {
    public abstract boolean isVoiceRecognitionAvailable();

    public abstract void onStartVoiceRecognition();
}

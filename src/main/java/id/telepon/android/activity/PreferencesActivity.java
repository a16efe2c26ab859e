package id.telepon.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.inject.Inject;

import id.telepon.android.R;
import roboguice.activity.RoboPreferenceActivity;

/**
 * The settings: how caller ID shows a call, speech, the urgent ringtone and where the popup sits.
 */
public class PreferencesActivity extends RoboPreferenceActivity {

    @Inject SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

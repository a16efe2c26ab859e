/*
 * Loads the settings screen from R.xml.preferences and wires its preview entry. The preview builds
 * a caller ID result from the stored profile and hands it to the visualizer that the settings
 * select.
 */
package id.telepon.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.google.inject.Inject;

import java.io.File;

import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.caller.IncomingCallService;
import roboguice.activity.RoboPreferenceActivity;

/**
 * The settings: how caller ID shows a call, speech, the urgent ringtone and where the popup sits.
 * Preview shows the chosen caller ID screen with the user's own profile.
 */
public class PreferencesActivity extends RoboPreferenceActivity {

    @Inject SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Returning true marks the click as handled.
        findPreference("callerid_preview").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                preview();
                return true;
            }
        });
    }

    private void preview() {
        CallerIDResult own = new CallerIDResult();
        // Each profile value falls back to an empty string when it was never saved.
        own.setName(sharedPreferences.getString("profile_full_name", ""));
        own.setLocation(sharedPreferences.getString("profile_location", ""));
        own.setPhoneNumber(sharedPreferences.getString("profile_phone_no", ""));
        // getDir creates the private profile directory when it is missing. The picture path is set
        // whether or not profile.jpg exists.
        own.setPicture(new File(getDir("profile", Context.MODE_PRIVATE), "profile.jpg").getAbsolutePath());

        // The visualizer is picked from the current preferences, and the application context is
        // used to show the preview.
        IncomingCallService.getVisualizer(sharedPreferences).preview(getApplicationContext(), own);
    }
}

/*
 * Shows a three-slide introduction built with the AppIntro library, with skip and done buttons,
 * and vibration on taps. Skipping and finishing both close the activity with RESULT_OK, so the
 * caller cannot tell them apart from the result code.
 */
package id.telepon.android.onboarding;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import id.telepon.android.R;
import id.telepon.android.util.Log;

public class IntroductionActivity extends AppIntro {
    private static final String TAG = IntroductionActivity.class.getSimpleName();

    @Override
    public void init(Bundle bundle) {
        // Instead of fragments, you can also use our default slide
        // Just set a title, description, background and image.
        addSlide(AppIntroFragment.newInstance("Telepon",
                getString(R.string.appintro_description_1),
                R.drawable.intro_logo,
                Color.parseColor("#4aa3df")));
        // Slides appear in the order they are added. Each takes a title, a description string
        // resource, an image and a background colour parsed from a hex string.
        addSlide(AppIntroFragment.newInstance("Caller ID", getString(R.string.appintro_description_2),
                R.drawable.intro_callerid,
                Color.parseColor("#34495e")));

        addSlide(AppIntroFragment.newInstance("Business Card Scanner",
                getString(R.string.appintro_description_3),
                R.drawable.intro_scan_cards,
                Color.parseColor("#7f8c8d")));

        // Both buttons are shown, so the user can leave from any slide or after the last one.
        showSkipButton(true);
        showDoneButton(true);

        setVibrate(true);
        setVibrateIntensity(30);
    }

    @Override
    public void onSkipPressed() {
        Log.d(TAG, "Skip button pressed");
        // The same result as onDonePressed, so a skipped introduction counts as completed.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onDonePressed() {
        Log.d(TAG, "Done button pressed");

        setResult(Activity.RESULT_OK);
        finish();
    }
}

/*
 * Shows a three-slide AppIntro walkthrough on sharing a profile directly, by putting phones
 * together, and with nearby people. Both Skip and Done end it with RESULT_OK, so either button
 * counts as finishing the introduction for a caller that waits for a result.
 */
package id.telepon.android.onboarding;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import id.telepon.android.R;

public class ShareProfileIntroActivity extends AppIntro {

	@Override
	public void init(Bundle savedInstanceState) {
        addSlide(AppIntroFragment.newInstance("Share Your Profile", "Easily share profile with your friends.",
        		R.drawable.intro_share_profile, Color.parseColor("#4aa3df")));
		addSlide(AppIntroFragment.newInstance("Beam Your Profile", "Put your phones together to share your profile",
                R.drawable.intro_share_beam, Color.parseColor("#34495e")));
        addSlide(AppIntroFragment.newInstance("Nearby Share", "Broadcast your profile to many people in the room with nearby share",
        		R.drawable.intro_share_nearby, Color.parseColor("#7f8c8d")));
        
        showSkipButton(true);
		showDoneButton(true);

        // Vibration on slide changes, at intensity 30.
        setVibrate(true);
        setVibrateIntensity(30);
	}

	@Override
	public void onSkipPressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onDonePressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}
}

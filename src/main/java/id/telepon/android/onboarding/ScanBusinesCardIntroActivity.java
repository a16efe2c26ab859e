/*
 * Shows a three-slide AppIntro walkthrough about scanning business cards, managing cards and
 * keeping contact profiles current. Skip and Done both set RESULT_OK and close the activity, so a
 * caller waiting for a result cannot tell which button was pressed.
 */
package id.telepon.android.onboarding;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import id.telepon.android.R;

public class ScanBusinesCardIntroActivity extends AppIntro {

	@Override
	public void init(Bundle savedInstanceState) {
        addSlide(AppIntroFragment.newInstance("Business Card Scanner", "Scan your business partner business card.",
        		R.drawable.intro_scan_business_cards, Color.parseColor("#4aa3df")));
		addSlide(AppIntroFragment.newInstance("Card Management", "Search business card easily with Telepon",
                R.drawable.intro_contact_management, Color.parseColor("#34495e")));
        addSlide(AppIntroFragment.newInstance("Most Updated Profile", "Get most updated your contacts profile with Telepon",
        		R.drawable.intro_connected_profile, Color.parseColor("#7f8c8d")));
        
        showSkipButton(true);
		showDoneButton(true);

        // Slide changes vibrate, with intensity 30 passed to AppIntro as is.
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

/*
 * Registers the device by phone number. On first launch it shows an introduction, then lets the
 * user pick a country and type a number. Pressing Continue runs the Saripaar validator. A valid
 * number is normalized and confirmed in a dialog, and then sendToken asks ApiManager for a
 * verification token. A success response opens InputCodeActivity, and that activity's result code
 * becomes this activity's result before it finishes. Usage events go to Mixpanel throughout, and
 * unsent events are flushed on destroy.
 */
package id.telepon.android.onboarding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.koushikdutta.async.future.FutureCallback;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import id.telepon.android.AppConsts;
import id.telepon.android.R;
import id.telepon.android.api.ApiManager;
import id.telepon.android.push.PushRegistration;
import id.telepon.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

/**
 * The registration activity
 * 
 */
public class RegisterActivity extends RoboActionBarActivity implements
		Validator.ValidationListener {

	/**
	 * The activity code to flag that we need to show introduction
	 */
	public static final int SHOW_INTRODUCTION = 2001;

	/**
	 * The activity code to flag that the input code is entered
	 */
	public static final int INPUT_CODE = 2101;

	@InjectView(R.id.country_selector)
	LinearLayout countrySelector;

	@InjectView(R.id.country_spinner)
	Spinner spinCountry;

	/**
	 * Saripaar checks these annotations on validate(): the trimmed text must not be empty and must
	 * be at least 4 characters long. Only then is onValidationSucceeded called.
	 */
	@Length(min = 4)
	@NotEmpty(trim = true)
	@InjectView(R.id.input_box)
	EditText txtInput;

	@InjectView(R.id.instruction)
	TextView txtInstruction;

	@InjectView(R.id.input_label)
	TextView txtLabel;

	private MixpanelAPI mixpanel;

	/**
	 * Set in onCreate from ISO code "ID" and replaced whenever the spinner reports a selection. It
	 * supplies the dial prefix and the saved "reg_country" value.
	 */
	private Country selectedCountry;

	@Inject
	SharedPreferences preferences;

	private Validator validator;

	private static final String TAG = RegisterActivity.class.getSimpleName();

	/**
	 * Makes the initial InfoCollectorService run start at most once per activity instance, even if
	 * the user sends the token several times.
	 */
	private boolean collectorStarted = false;

	/**
	 * Cleared by the token callback when the request completes, on error as well as on success.
	 * onDestroy uses it to report an abandoned sign-up.
	 */
	private boolean notRegistered = true;

	/**
	 * Called by the validator after Continue passes validation. It only normalizes the number and
	 * asks for confirmation; the token is requested only if the user presses OK.
	 */
	@Override
	/**
	 * Save the phone number and send request token when register button is pressed
	 */
	public void onValidationSucceeded() {

		String rawPhone = txtInput.getText().toString();

		final String prefix = "+" + selectedCountry.mDialPrefix;
		// Numbers typed without the international prefix get it added. With dial prefix "44",
		// "0123456" becomes "+440123456".
		if (!rawPhone.startsWith(prefix)) {
			rawPhone = prefix + rawPhone;
		}

		// Support invalid phone numbers in some countries
		if (rawPhone.startsWith(prefix + selectedCountry.mDialPrefix)) {
			// Covers a prefix typed twice. With prefix "44", "44123456" becomes "+4444123456" in
			// the step above, and this replace turns it back into "+44123456".
			Log.d(TAG, "Replacing invalid format phone number " + rawPhone);
			rawPhone = rawPhone.replace(prefix + selectedCountry.mDialPrefix,
					prefix);
			Log.d(TAG, "Fixed phone number " + rawPhone);
		}
		// Drops a leading trunk zero after the prefix, so "+440123456" becomes "+44123456".
		// replace() changes every occurrence of "+440" in the string.
		if (rawPhone.contains(prefix + "0")) {
			Log.d(TAG, "Replacing invalid format phone number " + rawPhone);
			rawPhone = rawPhone.replace(prefix + "0", prefix);
			Log.d(TAG, "Fixed phone number " + rawPhone);
		}

		// A final copy is needed because the anonymous dialog callback captures it.
		final String phoneNumber = rawPhone;

		new MaterialDialog.Builder(this)
				.title("Signup")
				.content(
						"Please confirm your phone number is " + rawPhone
								+ "\n\n" + "A verification code will be sent "
								+ "to your phone.").positiveText("OK")
				.negativeText("Change number")
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						Log.d(TAG, "Phone number confirmed");
						dialog.dismiss();
						sendToken(phoneNumber);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Errors on an EditText are shown inline on the field; errors on any other view are shown as a
	 * long Toast.
	 */
	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		for (ValidationError error : errors) {
			View view = error.getView();
			String message = error.getCollatedErrorMessage(this);

			// Display error messages ;)
			if (view instanceof EditText) {
				((EditText) view).setError(message);
			} else {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * On first launch the flag is committed before IntroductionActivity starts, so the
	 * introduction appears once. Its SHOW_INTRODUCTION result is passed through to super in
	 * onActivityResult.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mixpanel = MixpanelAPI.getInstance(this, AppConsts.MIXPANEL_TOKEN);
		boolean seenIntro = preferences.getBoolean("seen_introduction_1", false);
		if (!seenIntro) {
			mixpanel.track("Show app introduction");
			preferences.edit().putBoolean("seen_introduction_1", true)
					.commit();
			Intent i = new Intent(this, IntroductionActivity.class);
			startActivityForResult(i, SHOW_INTRODUCTION);
		}

		setContentView(R.layout.activity_register);

		// Set up a Toolbar to replace the ActionBar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		/* Keep the soft keyboard hidden */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		CountryMaster cm = CountryMaster.getInstance(this);

		ArrayList<Country> countries = cm.getCountries();

		// Default country until the spinner fires its first onItemSelected.
		String countryIsoCode = "ID";

		selectedCountry = cm.getCountryByIso(countryIsoCode);

		CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(this,
				R.layout.view_country_list_item, countries);

		spinCountry.setAdapter(adapter);
		spinCountry
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long itemId) {
						CountryMaster cm = CountryMaster
								.getInstance(RegisterActivity.this);
						// The spinner position is looked up in CountryMaster, so the adapter must
						// hold the same list in the same order as cm.getCountries().
						selectedCountry = cm.getCountryByPosition(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		new PushRegistration(this);

		// The validator scans this activity's annotated fields. It is run from
		// onOptionsItemSelected and reports back to the two listener methods above.
		validator = new Validator(this);
		validator.setValidationListener(this);
	}

	/**
	 * Shows a progress dialog, saves the number and country, and starts data collection once. It
	 * then requests the token from a background task and handles the response back on the UI
	 * thread.
	 */
	private void sendToken(final String phoneNo) {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("Sign-up");
		progress.setMessage("Please wait");
		// sendToken is called from a dialog callback on the UI thread, and in that case
		// runOnUiThread runs the Runnable at once.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "Show progress bar");
				progress.show();
			}
		});
		mixpanel.track("Get Registration Token");
		mixpanel.timeEvent("Register");

		// The number and country are saved before the request, so they stay stored whatever the
		// outcome.
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString("reg_phone_no", phoneNo);
		editor.putString("reg_country", selectedCountry.mCountryIso);
		editor.commit();

		if (!collectorStarted) {
			collectorStarted = true;
			InfoCollectorService.startInitialCollection(this);
		}

		final Activity activity = this;

		// Request the token off the UI thread
		new AsyncTask() {

			// Starts the request and returns true without waiting. The callback may run off the UI
			// thread, so every dialog and navigation step below goes through runOnUiThread.
			@Override
			protected Object doInBackground(Object... params) {
				ApiManager apiManager = new ApiManager(RegisterActivity.this);
				apiManager.requestToken(phoneNo, new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						notRegistered = false;
						// A network or request error dismisses the progress dialog and shows the
						// exception message. Nothing else from the response is read.
						if (e != null) {
							mixpanel.track("Get registration token failed");
							final String errorMessage = e.getMessage();
							Log.e(TAG,
									"Request token network error: "
											+ errorMessage, e);
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progress.dismiss();
									new SweetAlertDialog(activity,
											SweetAlertDialog.ERROR_TYPE)
											.setTitleText("Sign-up")
											.setContentText(
													"An error has occured when trying to register your device: "
															+ errorMessage)
											.show();
								}
							});
							return;
						}

						mixpanel.track("Get registration token success");
						// The response must contain "status". "offlineToken" is optional and is
						// stored only if it is present.
						final String status = result.get("status").getAsString();
						if (result.has("offlineToken")) {
							String offlineToken = result.get("offlineToken")
									.getAsString();
							Log.d(TAG, "Received offline token");
							preferences.edit()
									.putString("offline_token", offlineToken)
									.commit();
						}
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progress.dismiss();
								Log.d(TAG, "Send token status = " + status);
								// Any status other than "success", compared without regard to
								// case, shows an error. Confirming that error ends the process
								// through System.exit(0).
								if (status.equalsIgnoreCase("success")) {
									Intent i = new Intent(activity,
											InputCodeActivity.class);
									startActivityForResult(i, INPUT_CODE);
								} else {
									new SweetAlertDialog(activity,
											SweetAlertDialog.ERROR_TYPE)
											.setTitleText("Sign-up")
											.setContentText(
													"An error has occured when trying to register your device. Please try again later.")
											.setConfirmClickListener(
													new SweetAlertDialog.OnSweetClickListener() {

														@Override
														public void onClick(
																SweetAlertDialog sweetAlertDialog) {
															sweetAlertDialog
																	.dismiss();
															System.exit(0);
														}
													}).show();
								}
							}
						});
					}
				});
				return true;
			}
		}.execute(null, null, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result of the code entry screen is forwarded unchanged to whoever started this
		// activity, and then this activity finishes.
		if (requestCode == INPUT_CODE) {
			setResult(resultCode);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only the Continue item is handled here, by starting validation. Every other item goes to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case R.id.action_continue:
			validator.validate();
			result = true;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.register_options, menu);
		return true;
	}

	/**
	 * Reports "Not registering" if no token response ever arrived, then flushes queued Mixpanel
	 * events.
	 */
	@Override
	protected void onDestroy() {
		if (notRegistered) {
			mixpanel.track("Not registering");
		}
		mixpanel.flush();
		super.onDestroy();
	}
}

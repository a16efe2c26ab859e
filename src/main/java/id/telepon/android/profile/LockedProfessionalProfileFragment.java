/*
 * Shows a locked professional-profile screen and runs the in-app purchase that unlocks it. Tapping
 * the unlock button opens a Yes/No dialog, and Yes asks the hosting CreateProfileActivity to buy a
 * subscription. A purchase result arriving in onActivityResult with request code 10001 and
 * RESULT_OK goes to processIapData. That method checks the purchase JSON, shows a progress dialog
 * and starts a background task that sends the purchase data and signature through ApiManager. A
 * "success" status leads to a confirmation that reloads the host activity; any other status or an
 * exception shows an error alert.
 */
package id.telepon.android.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import id.telepon.android.R;
import id.telepon.android.api.ApiManager;
import id.telepon.android.util.Log;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class LockedProfessionalProfileFragment extends RoboFragment {

	private static final String TAG = LockedProfessionalProfileFragment.class.getSimpleName();

	/**
	 * Injected by RoboGuice once the view exists, so it can be used in onActivityCreated but not
	 * in onCreateView.
	 */
	@InjectView(R.id.unlock)
	Button _unlock_button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View createProfileView = inflater.inflate(R.layout.fragment_profile_professional_locked, container, false);	

		return createProfileView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only successful results are handled, so a cancelled or failed purchase flow leaves the
		// screen unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 10001 is the only request code handled here; results for any other code are ignored.
			case 10001:
				processIapData(data);
				break;
			}
		}
			
	}  
	
	private void processIapData(Intent data) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		// The raw purchase JSON and its signature are final so the background task can capture
		// them and send them unchanged.
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		try {
			// parse purchase data 
			Log.d(TAG, "Purchase result received");
			
			JsonParser parser = new JsonParser();
			// If the extra is missing or is not a JSON object, the exception goes to the outer
			// catch, which only logs, so no dialog appears and nothing is sent.
			JsonElement jelement = parser.parse(purchaseData);
			JsonObject jobject = jelement.getAsJsonObject();
			
			// A missing "productId" or "purchaseToken" key makes get return null and the call
			// throw, so a purchase without either field stops here.
			String productId = jobject.get("productId").getAsString();
			String purchaseToken = jobject.get("purchaseToken").getAsString();
			
			// Created and shown on the UI thread before the task starts, so the wait is visible
			// while the upload runs.
			final ProgressDialog progress = new ProgressDialog(getActivity());
		    progress.setTitle("In App Purchase");
		    progress.setMessage("Updating your account, please wait");
		    progress.show();		
			
		    // create request to api and upgrade this profile
		    new AsyncTask<Object, Object, Object>() {
				
				@Override
				protected Object doInBackground(Object... params) {
					try {
						ApiManager api = new ApiManager(getActivity());
						// The return value is read right away, so this call completes the request
						// before returning and runs off the UI thread inside the task.
						JsonObject result = api.sendPurchaseToken(purchaseData, dataSignature);
						progress.dismiss();
						
						// A response without "status" throws here and goes to the catch below,
						// which shows the fatal-error alert.
						String status = result.get("status").getAsString();
						if (status.equalsIgnoreCase("success")) {
							// Dialogs must be built on the UI thread, so each outcome is posted
							// through runOnUiThread.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
									.setTitleText("In App Purchase")
									.setContentText("You have subscribed to professional profile add-on.")
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sweetAlertDialog) {
											// The host is reloaded only after the user confirms;
											// the cast requires the host to be a
											// CreateProfileActivity.
											sweetAlertDialog.dismissWithAnimation();
											((CreateProfileActivity) getActivity()).reloadActivity();
										}
									}).show();
								}
							});
						} else {
							// update error
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
									.setTitleText("In App Purchase")
									.setContentText("Update account failed")
									.show();
								}
							});
						}
		
					} catch (final Exception ex) {
						// Covers network failures as well as malformed responses, and shows the
						// exception message to the user.
						Log.e(TAG, "Update profile error: " + ex.getMessage());
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if (progress != null)
									progress.dismiss();
							}
						});
						
						final String message = ex.getMessage(); 
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
								.setTitleText("In App Purchase")
								.setContentText("Fatal error has occurred: " + message)
								.show();
							}
						});
					}
	
					// The return value is unused because the task has no onPostExecute.
					return true;
				}
			}.execute(null, null, null);
		} catch (Exception e) {
			Log.e(TAG, "Failed to parse purchase data.");
		    e.printStackTrace();
		}		
	}		

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The listener is attached here because the injected button only exists after the view has
		// been created.
		_unlock_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
					.title("Upgrade")
					.content("Activate professional profile subscription ?")
			        .positiveText("Yes")
			        .negativeText("No");

				// The dialog is built but not shown yet, so custom listeners can replace the
				// default button handling first.
				final MaterialDialog dlg = builder.build();
				View positive = dlg.getActionButton(DialogAction.POSITIVE);
			    positive.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v)
			      {
			    	  dlg.dismiss();
			    	  CreateProfileActivity activity = (CreateProfileActivity) getActivity();
			    	  // Hands the product id to the host activity; the cast fails if the fragment
			    	  // is placed in any other activity.
			    	  activity.buySubscription("test_sub_1");
			      }
			    });
				
				View negative = dlg.getActionButton(DialogAction.NEGATIVE);
				negative.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dlg.dismiss();
					}
				});

			    dlg.show();
			}
		});		
	}
}

/*
 * Shows and edits the user's professional profile. After the activity is created, a background
 * task asks ApiManager for the profile; when the status is "success" and "found" is true, the
 * callback fills the six text fields on the UI thread. The save menu item calls updateProfile,
 * which shows a progress dialog and sends the field values, with years of experience and
 * graduation parsed as integers. The update callback dismisses the dialog and shows an outcome
 * alert. On success, confirming the alert sets RESULT_OK and finishes the host; after an error
 * alert, confirming finishes it without setting a result.
 */
package id.telepon.android.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.koushikdutta.async.future.FutureCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.nispok.snackbar.Snackbar;

import id.telepon.android.R;
import id.telepon.android.api.ApiManager;
import id.telepon.android.util.Log;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ProfessionalProfileFragment extends RoboFragment {

	private static final String TAG = ProfessionalProfileFragment.class
			.getSimpleName();

	@Inject
	SharedPreferences preferences;

	/**
	 * These six fields are both filled from the server response and read back as the update
	 * payload.
	 */
	@InjectView(R.id.prof_title)
	TextView _prof_title;
	@InjectView(R.id.expertise)
	TextView _expertise;
	@InjectView(R.id.years_of_experience)
	TextView _years_of_experience;
	@InjectView(R.id.education)
	TextView _education;
	@InjectView(R.id.major)
	TextView _major;
	@InjectView(R.id.graduation)
	TextView _graduation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_professional, container,
				false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The background task only starts the request; the outcome arrives in the FutureCallback,
		// and view updates are posted through runOnUiThread.
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					ApiManager apiManager = new ApiManager(getActivity());
					apiManager
							.getProfessionalProfile(new FutureCallback<JsonObject>() {

								@Override
								public void onCompleted(Exception e,
										final JsonObject result) {
									// A failed fetch is only logged, so the fields keep whatever
									// the layout shows.
									if (e != null) {
										final String errorMessage = e
												.getMessage();
										Log.e(TAG,
												"Get professional profile error "
														+ errorMessage);

										return;
									}

									final String status = result.get("status")
											.getAsString();
									Log.d(TAG, "Get profile status: " + status);

									// A fragment that has left its activity has no fields to fill.
									if (getActivity() == null) {
										return;
									}
									getActivity().runOnUiThread(
											new Runnable() {
												public void run() {
													if (status
															.equalsIgnoreCase("success")) {
														// check if profile data
														// is found
														if (result.get("found")
																.getAsBoolean()) {
															JsonObject data = result.getAsJsonObject("data");
															// Each key must be present in "data", or the call
															// throws inside this runnable; yearsExp and
															// graduation are shown as text.
															_prof_title.setText(data.get("title").getAsString());
															_expertise.setText(data.get("expertise").getAsString());
															_years_of_experience.setText(data.get("yearsExp").getAsString());
															_education.setText(data.get("education").getAsString());
															_major.setText(data.get("major").getAsString());
															_graduation.setText(data.get("graduation").getAsString());
															
		
														} else {
															Log.d(TAG,
																	"No professional profile found");
														}
													}
												}
											});
								}

							});
				} catch (Exception ex) {
					// Only exceptions raised while starting the request reach this catch; errors
					// inside the callback are handled separately above.
					Log.e(TAG, "Get profile error: " + ex.getMessage());
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Snackbar.with(getActivity()) // context
									.text("Error processing profile information.") // text
																					// to
																					// display
									.show(getActivity());
						}
					});

				}
				return true;
			}
		}.execute(null, null, null);
	}

	/**
	 * Called from the menu handler on the UI thread, so the progress dialog is shown before the
	 * task starts.
	 */
	private void updateProfile() {
		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setTitle("User Profile");
		progress.setMessage("Updating your profile, please wait");
		progress.show();

		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					ApiManager apiManager = new ApiManager(getActivity());
					apiManager.updateProfessionalProfile(
							_prof_title.getText().toString(),
							_expertise.getText().toString(),
							Integer.parseInt(_years_of_experience.getText()
									.toString()),
							_education.getText().toString(),
							_major.getText().toString(), 
							Integer.parseInt(_graduation.getText().toString()),
							new FutureCallback<JsonObject>() {

								@Override
								public void onCompleted(Exception e,
										JsonObject result) {
									// A fragment that has left its activity has nothing to show.
									if (getActivity() == null) {
										return;
									}
									// The error path dismisses the progress dialog and returns, so
									// result, which is unusable here, is never read.
									if (e != null) {
										final String errorMessage = e
												.getMessage();
										Log.e(TAG,
												"Update professional profile error "
														+ errorMessage);

										// show error
										getActivity().runOnUiThread(
												new Runnable() {
													public void run() {
														progress.dismiss();
														new SweetAlertDialog(
																getActivity(),
																SweetAlertDialog.ERROR_TYPE)
																.setTitleText(
																		"Update Profile")
																.setContentText(
																		"An error has occurred when trying to update your profile: "
																				+ errorMessage)
																.show();
													}
												});
										return;
									}

									final String status = result.get("status")
											.getAsString();
									Log.d(TAG, "Update profile status: "
											+ status);

									if (status.equalsIgnoreCase("success")) {
									}

									getActivity().runOnUiThread(
											new Runnable() {
												public void run() {
													progress.dismiss();
													// Success finishes the activity with RESULT_OK after
													// confirmation; the error branch finishes without
													// setting a result, so the caller receives the
													// default RESULT_CANCELED.
													if (status
															.equalsIgnoreCase("success")) {
														new SweetAlertDialog(
																getActivity(),
																SweetAlertDialog.SUCCESS_TYPE)
																.setTitleText(
																		"User Profile")
																.setContentText(
																		"Your professional profile has been successfully updated.")
																.setConfirmClickListener(
																		new SweetAlertDialog.OnSweetClickListener() {
																			@Override
																			public void onClick(
																					SweetAlertDialog sweetAlertDialog) {
																				// set activity return result
																				getActivity().setResult(Activity.RESULT_OK);
																				getActivity().finish();
																			}
																		})
																.show();
													} else {
														new SweetAlertDialog(
																getActivity(),
																SweetAlertDialog.ERROR_TYPE)
																.setTitleText(
																		"User Profile")
																.setContentText(
																		"An error has occurred when trying to update your profile. Please try again later.")
																.setConfirmClickListener(
																		new SweetAlertDialog.OnSweetClickListener() {
																			@Override
																			public void onClick(
																					SweetAlertDialog sweetAlertDialog) {
																				getActivity()
																						.finish();
																			}
																		})
																.show();
													}
												}
											});
								}
							});
				} catch (final Exception ex) {
					// Reached for parse failures or request-start failures; the progress dialog is
					// dismissed before the alert so the two do not stack.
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
							new SweetAlertDialog(getActivity(),
									SweetAlertDialog.ERROR_TYPE)
									.setTitleText("User Profile")
									.setContentText(
											"Fatal error has occured: "
													+ message).show();
						}
					});
				}

				return true;
			}
		}.execute(null, null, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		// Only the save item is handled here; every other item goes to the default handling, whose
		// return value is passed on.
		if (item.getItemId() == R.id.action_save) {
			updateProfile();
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu comes from create_profile_options; the save item's icon is replaced with a
		// dark-gray FontAwesome drawable sized for the action bar.
		inflater.inflate(R.menu.create_profile_options, menu);

		MenuItem saveItem = menu.findItem(R.id.action_save);

		IconicsDrawable saveIcon = new IconicsDrawable(getActivity(),
				FontAwesome.Icon.faw_save).color(Color.DKGRAY).actionBarSize();
		saveItem.setIcon(saveIcon);

		super.onCreateOptionsMenu(menu, inflater);
	}

}

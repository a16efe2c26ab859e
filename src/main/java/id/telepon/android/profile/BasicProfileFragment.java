/*
 * Lets the user view, edit and save a basic profile of name, email, location, description, about
 * text and picture. When the activity is created, a loader fills the fields from saved preferences
 * or device account suggestions, while a background request fetches the server copy and overwrites
 * any non-null fields it returns; the last one to finish leaves its text in the shared fields.
 * Picking a photo runs pick, then square crop, then a downscale into a private profile.jpg, then
 * an upload. Saving sends the field texts; on success it stores them in preferences, writes two
 * vCard files and finishes the activity.
 */
package id.telepon.android.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.nispok.snackbar.Snackbar;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import id.telepon.android.R;
import id.telepon.android.api.ApiManager;
import id.telepon.android.util.AccountUtils;
import id.telepon.android.util.Log;
import id.telepon.android.util.VCardHelper;
import id.telepon.android.widget.CitiesAutoCompleteAdapter;
import id.telepon.android.widget.DelayAutoCompleteTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class BasicProfileFragment extends RoboFragment
		implements LoaderManager.LoaderCallbacks<AccountUtils.UserProfile> {
	private static final String TAG = BasicProfileFragment.class
			.getSimpleName();

	/**
	 * Picasso keeps only a weak reference to a Target, so this field keeps the upload target alive
	 * until onBitmapLoaded or onBitmapFailed runs.
	 */
	private Target profileTarget;

	@InjectView(R.id.about)
	EditText _about;

	@InjectView(R.id.description)
	EditText _description;

	@InjectView(R.id.email_address)
	AutoCompleteTextView _email_address;

	@InjectView(R.id.full_name)
	AutoCompleteTextView _full_name;
	/**
	 * City field fed by a suggestion adapter, with _progress shown as its loading indicator.
	 */
	@InjectView(R.id.location)
	DelayAutoCompleteTextView _location;

	@InjectView(R.id.photo_picker)
	ImageButton _photo_picker;

	@InjectView(R.id.progressBar)
	ProgressBar _progress;

	/**
	 * Holds profile_id and profile_phone_no for generateVcard, plus the saved profile_* field
	 * values that onLoadFinished restores and updateProfile writes.
	 */
	@Inject
	SharedPreferences preferences;

	/**
	 * Path of the latest cropped image, set by handleCrop and read by uploadProfile; it stays null
	 * until a crop succeeds.
	 */
	String profilePath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this onCreateOptionsMenu is never called and the save action does not appear.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater
				.inflate(R.layout.fragment_profile_basic, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityResult below expects the answer to this pick under Crop.REQUEST_PICK.
		_photo_picker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Crop.pickImage(getActivity());
			}
		});

		// A threshold of 1 asks for city suggestions from the first typed character.
		_location.setThreshold(1);
		_location.setAdapter(new CitiesAutoCompleteAdapter(getActivity()));
		_location.setLoadingIndicator(_progress);
		_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The adapter's items are plain city strings; moving the cursor to the end lets
				// typing continue after the chosen name.
				String city = (String) adapterView.getItemAtPosition(position);
				_location.setText(city);
				_location.setSelection(_location.getText().length());
			}
		});

		// Captured once so the network callback can post its UI work through runOnUiThread.
		final Activity contextActivity = getActivity();
		// Loader id 0 with this fragment as callbacks; onCreateLoader builds the loader and
		// onLoadFinished fills the fields from its result.
		getActivity().getSupportLoaderManager().initLoader(
				0, Bundle.EMPTY, this);

		// The task only starts the request; the profile arrives through the FutureCallback, and
		// the task's own return value is always true and unused.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					ApiManager apiManager = new ApiManager(getActivity());
					apiManager.getBasicProfile(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							// On a request error only a log line is written, so the fields keep
							// whatever the loader put in them.
							if (e != null) {
								final String errorMessage = e.getMessage();
								Log.e(TAG, "Get basic profile error "
										+ errorMessage);
							} else {
								final String status = result.get("status")
										.getAsString();
								// Copied into finals so the Runnable posted to the UI thread can
								// read the response and status.
								final JsonObject updateResult = result;
								Log.d(TAG, "Get profile status: " + status);

								contextActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Fields are filled only for a "success" status, compared
										// ignoring case, with found set to true.
										if (status.equalsIgnoreCase("success")) {
											if (updateResult.get("found")
													.getAsBoolean()) {
												JsonObject data = updateResult
														.getAsJsonObject("data");

												// Each key is applied only when present and not JSON
												// null, so missing keys leave the current text in
												// place; for example data
												// {"location":"Bandung","about":null} changes only
												// _location.
												if (data.has("location")
														&& !data.get(
																"location")
																.isJsonNull()) {
													_location
															.setText(data.get(
																	"location")
																	.getAsString());
												}

												if (data.has("description")
														&& !data.get(
																"description")
																.isJsonNull()) {
													_description
															.setText(data.get(
																	"description")
																	.getAsString());
												}

												if (data.has("about")
														&& !data.get("about")
																.isJsonNull()) {
													_about.setText(data.get(
															"about")
															.getAsString());
												}

												if (data.has("fullName")
														&& !data.get(
																"fullName")
																.isJsonNull()) {
													_full_name
															.setText(data.get(
																	"fullName")
																	.getAsString());
												}
												if (data.has("email")
														&& !data.get("email")
																.isJsonNull()) {
													_email_address.setText(data
															.get("email")
															.getAsString());
												}

											} else {
												Log.d(TAG,
														"No Basic profile found");
											}
										}
									}
								});
							}
						}
					});
				} catch (Exception ex) {
					// Reached only by exceptions thrown inside this try, such as while
					// constructing ApiManager; the snackbar is posted to the UI thread because
					// doInBackground runs on a worker thread.
					Log.e(TAG, "Get profile error: " + ex.getMessage());
					contextActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Snackbar
									.with(contextActivity)
									.text("Error processing profile information.")
									.show(contextActivity);
						}
					});
				}

				return true;
			}
		};
		task.execute(null, null, null);

	}

	private void uploadProfile() {
		// Does nothing until a crop has set profilePath, and only logs a warning when that file is
		// gone.
		if (profilePath != null) {
			Log.d(TAG, "Uploading Picture Profile: " + profilePath);
			final File file = new File(profilePath);
			if (file.exists()) {
				profileTarget = new Target() {
					public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
						// Compression and file writing move to a new thread because Picasso
						// delivers onBitmapLoaded on the main thread.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								// profile.jpg is one fixed path, so each upload replaces the
								// previous picture, and generateVcard and onLoadFinished then read
								// the new one.
								File profileFilePath = getProfilePath();
								try {
									if (profileFilePath.exists()) {
										Log.d(TAG,
												"Profile picture already exists, wiping..");
										profileFilePath.delete();
									}

									Log.d(TAG, "Profile picture exists: "
											+ profileFilePath.delete());
									profileFilePath.createNewFile();

									FileOutputStream fos = new FileOutputStream(profileFilePath);
									// JPEG at quality 90 of the downscaled bitmap, not the
									// full-size crop, is what gets stored and uploaded.
									bitmap.compress(Bitmap.CompressFormat.JPEG,
											90, fos);
									fos.flush();
									fos.close();
									Log.d(TAG, "Profile picture saved to "
											+ profileFilePath);
									ApiManager manager = new ApiManager(
											getActivity());
									Log.d(TAG, "Uploading profile: " + profileFilePath.getAbsolutePath());
									// The upload reads the saved profile.jpg rather than the
									// temporary crop file.
									manager.uploadPicture(
											profileFilePath.getAbsolutePath(),
											new FutureCallback<Response<String>>() {
												@Override
												public void onCompleted(
														Exception e,
														final Response<String> result) {
													Log.d(TAG,
															"Profile picture upload completed");
													// A fragment that has left its activity has nothing to show.
													if (getActivity() == null) {
														return;
													}
													getActivity()
															.runOnUiThread(
																	new Runnable() {
																		@Override
																		public void run() {
																			try {
																				// An upload that failed on the way has no response
																				// and gets the failure message.
																				if (e != null) {
																					Snackbar.with(getActivity())
																							.text("Profile picture cannot be uploaded.")
																							.show(getActivity());
																					return;
																				}
																				// The response body is parsed as JSON text and its
																				// "status" chooses the message; a body that isn't
																				// JSON or lacks status ends in the JSONException
																				// branch with a log entry and no message to the
																				// user.
																				JSONObject jobj = new JSONObject(
																						result.getResult());
																				Log.d(TAG,
																						jobj.getString("status"));
																				if (jobj.getString(
																						"status")
																						.equalsIgnoreCase(
																								"success")) {

																					Snackbar
																							.with(getActivity())
																							.text("Profile picture successfully uploaded.")
																							.show(getActivity());
																				} else {
																					Snackbar
																							.with(getActivity())
																							.text("Profile picture cannot be uploaded.")
																							.show(getActivity());
																				}

																			} catch (JSONException e) {
																				Log.e(TAG,
																						"Error parsing result",
																						e);
																				e.printStackTrace();
																			}
																		}
																	});

												}
											});
								} catch (Exception e) {
									// Any failure while writing the file or starting the upload is
									// only logged; the user sees no message.
									Log.e(TAG,
											"Error resizing profile picture", e);
									e.printStackTrace();
								}
							}
						});
						thread.start();
					}

					// When the image cannot be decoded, nothing is saved or uploaded.
					public void onBitmapFailed(Drawable errorDrawable) {
						Log.e(TAG, "Bitmap failed");
					}

					public void onPrepareLoad(Drawable placeHolderDrawable) {

					}
				};
				// resize(800, 0) fixes the width at 800 and lets the height follow the aspect
				// ratio, and onlyScaleDown leaves smaller images alone; a 3000x3000 crop becomes
				// 800x800, while a 500x500 one stays 500x500.
				Picasso.with(getActivity()).load(file).resize(800, 0)
						.onlyScaleDown().into(profileTarget);

			} else {
				Log.w(TAG, "Profile picture does not exists");
			}
		}
	}

	/**
	 * A successful pick clears the button image and starts the crop; the crop's answer, success or
	 * error, goes to handleCrop, and a cancelled pick matches neither branch and does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
			_photo_picker.setImageDrawable(null);
			beginCrop(data.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, data);
		}
	}

	/**
	 * Maps a Uri to a file path by reading the MediaStore DATA column of the first row, falling
	 * back to the Uri's own path when the query returns no cursor; a null Uri gives null, and
	 * managedQuery ties the cursor to the activity's lifecycle.
	 */
	public String getImagePath(Uri uri) {
		String selectedImagePath = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity()
					.managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				selectedImagePath = cursor.getString(column_index);
			} else {
				selectedImagePath = uri.getPath();
			}
		}

		return selectedImagePath;
	}

	/**
	 * On success the crop output becomes profilePath, is shown on the button and is uploaded at
	 * once; on Crop.RESULT_ERROR its message is toasted; any other code, such as a cancel, leaves
	 * profilePath and the picture unchanged.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "Old profile picture (temporary file) is "
					+ this.profilePath);

			this.profilePath = getImagePath(Crop.getOutput(result));
			Log.d(TAG, "New profile picture (temporary file) is "
					+ this.profilePath);

			_photo_picker.setImageURI(Crop.getOutput(result));
			uploadProfile();

		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getActivity(), Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes a vCard under the given name in the private "profile" directory from the stored id
	 * and phone number, the current name, description and email texts, and profile.jpg; missing
	 * preferences become empty strings, and wantPicture is passed through unchanged.
	 */
	private void generateVcard(String filename, boolean wantPicture) {
		File profileVCard = new File(getActivity().getDir("profile",
				Context.MODE_PRIVATE), filename);
		VCardHelper.generateVcard(preferences.getString("profile_id", ""),
				_full_name.getText().toString(), _description.getText()
						.toString(), _email_address.getText().toString(),
				preferences.getString("profile_phone_no", ""),
				getProfilePath(), profileVCard, wantPicture);
	}

	/**
	 * The save action runs updateProfile; any other item gets the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			this.updateProfile();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.create_profile_options, menu);

		// Replaces the save item's icon with a dark gray Font Awesome save glyph sized for the
		// action bar.
		menu.findItem(R.id.action_save).setIcon(
				new IconicsDrawable(getActivity(), FontAwesome.Icon.faw_save).color(
						Color.DKGRAY).actionBarSize());

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Shows a progress dialog that each outcome dismisses, and captures every field's text into
	 * finals before the background task starts.
	 */
	private void updateProfile() {
		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setTitle("User Profile");
		progress.setMessage("Updating your profile, please wait");
		progress.show();

		final String fullName = _full_name.getText().toString();
		final String description = _description.getText().toString();
		final String location = _location.getText().toString();
		final String email = _email_address.getText().toString();
		final String about = _about.getText().toString();

		AsyncTask<Object, Object, Object> t = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					ApiManager apiManager = new ApiManager(getActivity());
					apiManager.updateProfile(fullName, description, location,
							email, about, new FutureCallback<JsonObject>() {
								@Override
								public void onCompleted(Exception e, JsonObject result) {
									// A fragment that has left its activity has nothing to show.
									if (getActivity() == null) {
										return;
									}
									if (e != null) {
										final String errorMessage = e
												.getMessage();
										Log.e(TAG, "Update profile error "
												+ errorMessage);

										getActivity().runOnUiThread(
												new Runnable() {
													public void run() {
														progress.dismiss();
														new SweetAlertDialog(
																getActivity(),
																SweetAlertDialog.ERROR_TYPE)
																.setTitleText(
																		"Update profile")
																.setContentText(
																		"An error has occurred when trying to update your profile: "
																				+ errorMessage)
																.show();
													}
												});
									} else {
										final String status = result.get("status")
												.getAsString();
										Log.d(TAG, "Update profile status: "
												+ status);

										// Only a "success" status, compared ignoring case, stores
										// the returned profileId and the name, description,
										// location and email; about is sent but never kept in
										// preferences.
										if (status.equalsIgnoreCase("success")) {
											String profileId = result.get(
													"profileId")
													.getAsString();
											Log.d(TAG, "Profile Id " + profileId);
											SharedPreferences.Editor editor = preferences.edit();
											editor.putString("profile_id",
													profileId);
											editor.putString(
													"profile_full_name",
													_full_name.getText()
															.toString());
											editor.putString("profile_description", _description.getText().toString());
											editor.putString("profile_location", _location.getText().toString());
											editor.putString("profile_email_address", _email_address
																			.getText()
																			.toString());
											// apply writes to disk later but updates the in-memory
											// values at once, so generateVcard below already reads
											// the new profile_id.
											editor.apply();
											// vcard.vcf is written without the picture and
											// vcard-full.vcf with it.
											generateVcard("vcard.vcf", false);
											generateVcard("vcard-full.vcf",
													true);
										}
										getActivity().runOnUiThread(
												new Runnable() {
													public void run() {
														progress.dismiss();
														if (status
																.equalsIgnoreCase("success")) {
															new SweetAlertDialog(
																	getActivity(),
																	SweetAlertDialog.SUCCESS_TYPE)
																	.setTitleText(
																			"User Profile")
																	.setContentText(
																			"Your profile has been successfully updated.")
																	.setConfirmClickListener(
																			new SweetAlertDialog.OnSweetClickListener() {
																				@Override
																				public void onClick(
																						SweetAlertDialog sDialog) {
																					sDialog.dismiss();
																					// RESULT_OK tells the calling activity that the
																					// profile was saved; the error path below finishes
																					// without setting a result, so the activity keeps
																					// the default RESULT_CANCELED.
																					getActivity()
																							.setResult(
																									Activity.RESULT_OK);
																					getActivity()
																							.finish();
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
																						SweetAlertDialog sDialog) {
																					sDialog.dismiss();
																					getActivity()
																							.finish();
																				}
																			})
																	.show();
														}
													}
												});

									}
								}
							});
				} catch (Exception ex) {
					// Catches only exceptions thrown inside this try, such as while creating
					// ApiManager or starting the request; it dismisses the dialog and shows the
					// exception's message.
					Log.e(TAG, "Update profile error: " + ex.getMessage());
					if (progress != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								progress.dismiss();
							}
						});
					}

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

		};
		t.execute(null, null, null);
	}

	@Override
	public Loader<AccountUtils.UserProfile> onCreateLoader(int id, Bundle args) {
		// Supplies the UserProfile whose possible names, emails, primary email and photo
		// onLoadFinished reads.
		return new UserProfileLoader(getActivity());
	}

	/**
	 * Fixed home of the saved picture in the app-private "profile" directory, shared by
	 * uploadProfile, generateVcard and onLoadFinished.
	 */
	private File getProfilePath() {
		File profileFilePath = new File(getActivity().getDir("profile",
				Context.MODE_PRIVATE), "profile.jpg");

		return profileFilePath;
	}

	private File getTempProfilePath() {
		// Naming the file after the current time in milliseconds gives each crop a new file in the
		// cache directory.
		File profileFilePath = new File(getActivity().getCacheDir() + "/"
				+ new Date().getTime() + ".jpg");

		return profileFilePath;
	}

	// Crop the picked image into a square temporary file
	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(this.getTempProfilePath());

		// asSquare fixes the aspect to 1:1, and onActivityResult expects the answer under
		// Crop.REQUEST_CROP.
		Crop.of(source, destination).asSquare().start(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<AccountUtils.UserProfile> loader,
			AccountUtils.UserProfile user_profile) {
		final List<String> possible_emails = user_profile.possibleEmails();
		final List<String> possible_names = user_profile.possibleNames();
		final String primary_email = user_profile.primaryEmail();

		// Saved preference values win over device suggestions; with no saved email the primary
		// email is used, else the first possible one, so primary null and possible emails [a, b]
		// give a.
		if (preferences.contains("profile_email_address")) {
			_email_address.setText(preferences.getString(
					"profile_email_address", ""));
		} else {
			if (possible_emails.size() > 0) {
				_email_address
						.setText(primary_email == null ? possible_emails.get(0)
								: primary_email);
			}
		}

		if (preferences.contains("profile_full_name")) {
			_full_name.setText(preferences.getString("profile_full_name", ""));
		} else {
			if (possible_names.size() > 0) {
				_full_name.setText(possible_names.get(0));
			}
		}

		// Location and description come only from preferences, because the account data offers no
		// suggestions for them.
		if (preferences.contains("profile_location")) {
			_location.setText(preferences.getString("profile_location", ""));
		}

		if (preferences.contains("profile_description")) {
			_description.setText(preferences.getString("profile_description",
					""));
		}

		File cachedProfile = this.getProfilePath();
		// The stored profile.jpg takes priority; only without it is the account's photo shown.
		if (cachedProfile.exists()) {
			Log.d(TAG, "Picture profile found = "
					+ cachedProfile.getAbsolutePath());
			_photo_picker.setImageDrawable(Drawable
					.createFromPath(cachedProfile.getAbsolutePath()));
		} else {
			_photo_picker.setImageURI(user_profile.possiblePhoto());
		}

		// Both lists also become drop-down suggestions for their fields.
		_email_address.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, possible_emails));
		_full_name.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, possible_names));

	}

	/**
	 * Left empty, so the fields keep their text when the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader<AccountUtils.UserProfile> user_profileLoader) {
	}

}

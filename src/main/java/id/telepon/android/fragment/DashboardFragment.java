/*
 * Runs the home screen: a profile card, floating scan actions and links to rate, share or edit.
 * Every screen is started from here, and the results of those screens come back through
 * onActivityResult. A scanned QR payload is parsed as a vCard and shown in a contact dialog.
 * Shared preferences hold the flags for intros already seen, the profile fields and the time the
 * complete-profile prompt was last shown. For registered users, refreshProfile decides whether the
 * profile card shows or a prompt to finish the profile appears, and its result controls whether
 * the rate prompt is offered.
 */
package id.telepon.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.rampo.updatechecker.UpdateChecker;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import id.telepon.android.AppConsts;
import id.telepon.android.R;
import id.telepon.android.card.DocumentGridActivity;
import id.telepon.android.onboarding.ScanBusinesCardIntroActivity;
import id.telepon.android.onboarding.ShareProfileIntroActivity;
import id.telepon.android.profile.CreateProfileActivity;
import id.telepon.android.profile.ShareProfileActivity;
import id.telepon.android.profile.ViewProfileActivity;
import id.telepon.android.scanner.ScanQrActivity;
import id.telepon.android.util.Log;

import java.io.File;
import java.util.Date;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class DashboardFragment extends RoboFragment {
    private static final String TAG = DashboardFragment.class.getSimpleName();
    private static final String MARKET_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Request codes for startActivityForResult; onActivityResult acts on SCAN_QR,
     * SHOW_INTRODUCTION_AND_SCAN, SHOW_INTRODUCTION_AND_SHARE_PROFILE and UPDATE_PROFILE, each
     * only with RESULT_OK.
     */
    public static final int SCAN_QR = 1001;
    public static final int VIEW_CONTACT_PROFILE = 1002;
    public static final int VIEW_OWN_PROFILE = 10000;
    public static final int SHOW_INTRODUCTION_AND_SCAN = 10001;
    public static final int SHOW_INTRODUCTION_AND_SHARE_PROFILE = 10002;
    public static final int UPDATE_PROFILE = 9002;

    /**
     * Assigned in onViewCreated; the open and refresh helpers track events through it, so they
     * must run after that point.
     */
    private MixpanelAPI mixpanel;

    @InjectView(R.id.profile)
    private CardView crdProfile;

    @InjectView(R.id.multiple_actions)
    private FloatingActionsMenu floatingActionMenu;

    @InjectView(R.id.action_scan_business_card)
    private FloatingActionButton scanAction;

    @InjectView(R.id.action_scan_qr_code)
    private FloatingActionButton scanQrCode;

    @InjectView(R.id.rate_button)
    private TextView txtRate;

    @InjectView(R.id.share_profile_button)
    private TextView txtShare;

    @InjectView(R.id.edit_profile_button)
    private TextView txtEdit;

    @InjectView(R.id.profile_picture)
    private ImageView profilePicture;

    @InjectView(R.id.profile_name)
    private TextView txtProfileName;

    @InjectView(R.id.profile_description)
    private TextView txtProfileDescription;

    /**
     * Holds the profile fields (profile_id, profile_full_name, profile_description), the
     * registered flag, the intro flags and complete_profile_timestamp.
     */
    @Inject
    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "Activity Result " + requestCode);
        // A separate if rather than part of the chain below; it launches the scanner only after
        // the scan intro returns RESULT_OK.
        if (requestCode == SHOW_INTRODUCTION_AND_SCAN && resultCode == Activity.RESULT_OK) {
            openBusinessCardScanner();
        }

        if (requestCode == SHOW_INTRODUCTION_AND_SHARE_PROFILE && resultCode == Activity.RESULT_OK) {
            openShareProfile();
        } else if (requestCode == UPDATE_PROFILE && resultCode == Activity.RESULT_OK) {
            refreshProfile();
        } else if(requestCode == SCAN_QR && resultCode == Activity.RESULT_OK) {
            // ScanQrActivity returns the decoded text in the "data" extra.
            processQrCode(data.getStringExtra("data"));
        }
    }

    /**
     * Any exception from parsing or from building the dialog is caught and only logged, so a bad
     * payload shows no dialog at all.
     */
    private void processQrCode(final String text) {
        try {
            VCard vcard = null;
            // Checks run in order and the first match wins: plain-text vCard (case-insensitive),
            // XML (case-insensitive "<VCARD>"), HTML hCard by its profile URL, then jCard JSON;
            // each keeps only the first card parsed.
            if (text.toUpperCase().contains("BEGIN:VCARD")) {
                vcard = Ezvcard.parse(text).first();
            }
            else if(text.toUpperCase().contains("<VCARD>")) {
                vcard = Ezvcard.parseXml(text).first();
            } else if(text.contains("http://microformats.org/profile/hcard")) {
                vcard = Ezvcard.parseHtml(text).first();
            }else if(text.contains("[\"vcard\"")) {
                vcard = Ezvcard.parseJson(text).first();
            }

            // No format matched, or the parser returned no card, so an error alert is shown.
            if (vcard == null) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("QR Code")
                        .setContentText("Unsupported QR code format")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        }).show();
            } else {
                Log.d(TAG, "Found VCARD: " + vcard.write());
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_contact_found);
                dialog.setTitle("Found contact");
                dialog.setCanceledOnTouchOutside(true);

                // Without a formatted name, the name view keeps whatever its layout shows; title,
                // email and phone are hidden instead when missing.
                if (vcard.getFormattedName() != null) {
                    final TextView txtName = (TextView) dialog.findViewById(R.id.name);
                    txtName.setText(vcard.getFormattedName().getValue());
                }

                final TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
                if(!vcard.getTitles().isEmpty()) {
                    if(vcard.getTitles().get(0) != null) {
                        txtTitle.setText(vcard.getTitles().get(0).getValue());
                    } else {
                        txtTitle.setVisibility(View.GONE);
                    }
                } else {
                    txtTitle.setVisibility(View.GONE);
                }

                final TextView txtEmail = (TextView) dialog.findViewById(R.id.email_address);
                if(!vcard.getEmails().isEmpty()) {
                    if(vcard.getEmails().get(0) != null) {
                        txtEmail.setText(vcard.getEmails().get(0).getValue());
                    } else {
                        txtEmail.setVisibility(View.GONE);
                    }
                } else {
                    txtEmail.setVisibility(View.GONE);
                }


                final TextView txtPhone = (TextView) dialog.findViewById(R.id.phone);
                if(!vcard.getTelephoneNumbers().isEmpty()) {
                    if(vcard.getTelephoneNumbers().get(0) != null) {
                        txtPhone.setText(vcard.getTelephoneNumbers().get(0).getText());
                    } else {
                        txtPhone.setVisibility(View.GONE);
                    }
                } else {
                    txtPhone.setVisibility(View.GONE);
                }

                final Button viewProfileButton = (Button) dialog.findViewById(R.id.view_profile);
                // The "telepon-id" extended property marks a card made by this app; its value is
                // passed as profileId so the profile can be opened, and cards without it hide the
                // button.
                if (vcard.getExtendedProperty("telepon-id") != null) {
                    final String profileId = vcard.getExtendedProperty("telepon-id").getValue();

                    viewProfileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), ViewProfileActivity.class);
                            i.setAction(Intent.ACTION_VIEW);
                            i.putExtra("profileId", profileId);
                            startActivityForResult(i, VIEW_CONTACT_PROFILE);
                        }
                    });

                } else {
                    viewProfileButton.setVisibility(View.GONE);
                }

                final Button addContactButton = (Button) dialog.findViewById(R.id.add_contact);
                addContactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Add Contact")
                                .setContentText("This feature not implemented yet.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                }).show();


                    }
                });

                // The current window attributes are copied and the width set to fill the screen;
                // they are applied after show(), once the dialog window exists.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.show();
                dialog.getWindow().setAttributes(params);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Error parsing QR payload " + ex.getMessage());
        }
    }

    private void openBusinessCardScanner() {
        mixpanel.track("Scan Business Card");
        Intent i = new Intent(getActivity(), DocumentGridActivity.class);
        // The "SCAN" action is set on the intent before DocumentGridActivity is started.
        i.setAction("SCAN");
        startActivity(i);
    }

    private void openShareProfile() {
        mixpanel.track("Open Share Profile");
        Intent i = new Intent(getActivity(), ShareProfileActivity.class);
        // Request code 1000 matches no branch in onActivityResult, so the share screen's result is
        // ignored.
        startActivityForResult(i, 1000);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured so the QR click listener can take a Context from the root view.
        final View parent = view;
        mixpanel = MixpanelAPI.getInstance(getActivity(), AppConsts.MIXPANEL_TOKEN);

        scanAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionMenu.collapse();
                // The flag is saved before the intro starts, so the intro shows only once even if
                // it is cancelled; the scanner then opens only on RESULT_OK from the intro.
                if(!preferences.getBoolean("seen_cardintro_1", false)) {
                    preferences.edit().putBoolean("seen_cardintro_1", true).apply();
                    Intent i = new Intent(getActivity(), ScanBusinesCardIntroActivity.class);
                    startActivityForResult(i, SHOW_INTRODUCTION_AND_SCAN);
                } else {
                    openBusinessCardScanner();
                }
            }
        });

        scanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionMenu.collapse();
                startActivityForResult(new Intent(parent.getContext(), ScanQrActivity.class), SCAN_QR);
            }
        });

        txtRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the store listing URL by adding this app's package name to MARKET_URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + getActivity().getPackageName()));
                startActivity(intent);
            }
        });

        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Share clicked");
                // Same show-once intro pattern as the scan action, keyed on seen_shareintro_1.
                if(!preferences.getBoolean("seen_shareintro_1", false)) {
                    Log.d(TAG, "Show intro");
                    preferences.edit().putBoolean("seen_shareintro_1", true).apply();
                    Intent i = new Intent(getActivity(), ShareProfileIntroActivity.class);
                    startActivityForResult(i, SHOW_INTRODUCTION_AND_SHARE_PROFILE);
                } else {
                    openShareProfile();
                }
            }
        });

        txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CreateProfileActivity.class);
                startActivityForResult(i, UPDATE_PROFILE);
            }
        });

        txtProfileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Profile name clicked");
                Intent i = new Intent(getActivity(), ViewProfileActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                // Defaults to an empty string, so a missing profile_id shows an error alert
                // instead of opening the viewer.
                String profileId = preferences.getString("profile_id", "");
                if(profileId.isEmpty()) {
                    Log.e(TAG, "Profile not found (shouldn't happened)");
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("User Profile Preview")
                            .setContentText("No profile found on your account.")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            }).show();
                } else {
                    i.putExtra("profileId", profileId);
                    startActivityForResult(i, VIEW_OWN_PROFILE);
                }
            }
        });

        // Unregistered users get neither the update check nor the profile refresh; the profile
        // card is only hidden.
        if (preferences.getBoolean("registered", false)) {
            new UpdateChecker(getActivity());
            UpdateChecker.setNoticeIcon(R.drawable.icon);
            UpdateChecker.start();

            // The rate prompt is set up only when refreshProfile returns true, meaning a profile
            // picture exists or the complete-profile prompt was held back.
            if(refreshProfile()) {
                showRateDialog();
            }
        } else {
            crdProfile.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the card when the fragment becomes visible, but only while resumed, so the
        // injected views and mixpanel are already set.
        if (isVisibleToUser && isResumed()) {
            refreshProfile();
        }
    }

    private void showRateDialog() {
        // AppRate tracks install days (10), launch count (10) and reminder interval (3), and shows
        // its dialog only when those conditions are met; each button choice is sent to analytics
        // by its index.
        AppRate.with(getActivity())
                .setInstallDays(10)
                .setLaunchTimes(10)
                .setRemindInterval(3)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        mixpanel.track("Rate dialog response " + which);
                        Log.d(TAG, "Rate dialog response " + Integer.toString(which));
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(getActivity());
    }

    /**
     * Returns true when the prompt is held back because it was shown within the last 7 days
     * (1000*60*60*24*7 = 604,800,000 ms, which fits in an int).
     */
    private boolean showCompleteProfileDialog() {
        boolean suppressed = false;
        // 0 means never shown, so the first call always shows the prompt.
        final long timestamp = preferences.getLong("complete_profile_timestamp", 0L);
        if(timestamp != 0L && (new Date()).getTime() - timestamp <= 1000 * 60 * 60 * 24 * 7) {
            Log.d(TAG, "Suppressing complete profile dialog");
            suppressed = true;
        } else {
            mixpanel.track("No profile found");

            // The timestamp is saved with commit before the dialog opens, so the 7-day wait starts
            // whether the user answers Yes or Later.
            SharedPreferences.Editor edit = preferences.edit();
            edit.putLong("complete_profile_timestamp", (new Date()).getTime());
            edit.commit();

            // The Context is captured now because the positive callback runs later and builds its
            // intent from it.
            final Context context = getActivity();
            new MaterialDialog.Builder(getActivity())
                    .title("Your Profile")
                    .content("A complete profile will allow your friends know more about you.\r\nUpdate your profile now ?")
                    .positiveText("Yes")
                    .negativeText("Later")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            mixpanel.track("Update profile now");
                            Log.d(TAG, "Complete profile Now");
                            dialog.dismiss();
                            Intent i = new Intent(context, CreateProfileActivity.class);
                            startActivityForResult(i, UPDATE_PROFILE);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            mixpanel.track("Update profile later");
                            Log.d(TAG, "Complete profile Later");
                            dialog.dismiss();
                        }
                    })

                    .show();
        }

        return suppressed;
    }

    private File getProfilePictureFile() {
        // The picture lives in the app-private "profile" directory; the existence of this file is
        // the only test of whether a profile exists.
        return new File(getActivity().getDir("profile", Context.MODE_PRIVATE), "profile.jpg");
    }

    /**
     * Returns true when the picture file exists; otherwise it hides the card and returns whatever
     * showCompleteProfileDialog returns, which is true only when the prompt was held back.
     */
    private boolean refreshProfile() {
        boolean profileFound = true;

        final File pictureFile = getProfilePictureFile();
        if (pictureFile.exists()) {
            Log.d(TAG, "Profile found");
            crdProfile.setVisibility(View.VISIBLE);

            Log.d(TAG, "Picture profile found = " + pictureFile.getAbsolutePath());
            Drawable profile = Drawable.createFromPath(pictureFile.getAbsolutePath());
            profilePicture.setImageDrawable(profile);

            // The name and description fall back to empty strings when the preferences have not
            // been saved.
            txtProfileName.setText(preferences.getString("profile_full_name", ""));
            txtProfileDescription.setText(preferences.getString("profile_description", ""));
        } else {
            Log.d(TAG, "Profile not found");
            crdProfile.setVisibility(View.INVISIBLE);
            profileFound = showCompleteProfileDialog();
        }

        return profileFound;
    }
}

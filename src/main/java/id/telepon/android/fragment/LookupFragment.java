/*
 * Runs a single-number lookup screen. The lookup button trims the typed text and searches on an
 * AsyncTask: the contacts through ContactsHelper first, then CallerIDLookup when no contact has
 * the number. The resulting text replaces whatever the result area was showing. foundName, set by
 * the latest successful lookup, is shared with the add-contact button, which prefills the new
 * contact with that name.
 */
package id.telepon.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import id.telepon.android.CallerIDLookup;
import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.contacts.ContactsHelper;
import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Looks a typed number up (the device's contacts first, then the server) and shows who it is;
 * the number can then be called or added as a contact under the found name.
 */
public class LookupFragment extends RoboFragment {

    @InjectView(R.id.phone)
    EditText phoneNumber;
    @InjectView(R.id.perform_lookup)
    Button performLookup;
    @InjectView(R.id.call)
    Button call;
    @InjectView(R.id.add_contact)
    Button createContact;
    @InjectView(R.id.lookup_result)
    RelativeLayout toolTipRelativeLayout;
    @Inject
    ContactsHelper contactsHelper;

    /**
     * The name from the latest lookup. It is null before any lookup, while one is running, or
     * after one failed.
     */
    private String foundName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lookup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This must come first: RoboFragment fills the @InjectView fields in its onViewCreated, so
        // the buttons below would still be null before it.
        super.onViewCreated(view, savedInstanceState);
        performLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookup(phoneNumber.getText().toString().trim());
            }
        });
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber.getText().toString().trim(), null)));
            }
        });
        createContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION)
                        .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                        .putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber.getText().toString().trim());
                // With no found name, the contact editor opens with only the phone number filled
                // in.
                if (foundName != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, foundName);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Empties the result area and adds one plain TextView, so each message replaces the one before
     * it.
     */
    private void show(String text) {
        toolTipRelativeLayout.removeAllViews();
        TextView tip = new TextView(getActivity());
        tip.setText(text);
        toolTipRelativeLayout.addView(tip);
    }

    private void lookup(final String number) {
        // An entry that is empty after trimming does nothing, and the previous result stays on
        // screen.
        if (number.isEmpty()) {
            return;
        }
        // Cleared before starting, so a name from an earlier number is not offered while this
        // lookup runs or after it fails.
        foundName = null;
        show(getString(R.string.lookup_in_progress));
        final CallerIDLookup callerIDLookup = RoboGuice.getInjector(getActivity()).getInstance(CallerIDLookup.class);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    CallerIDResult contact = contactsHelper.getContact(number);
                    // A contact match wins; the server is asked only when no contact has the
                    // number.
                    CallerIDResult result = contact.isFound() ? contact : callerIDLookup.lookup(number);
                    foundName = result.getName();
                    // With a location, the name and the location go on two lines, e.g.
                    // "Budi\nJakarta"; without one, only the name is shown.
                    return result.getLocation() != null ? result.getName() + "\n" + result.getLocation() : result.getName();
                } catch (CallerIDLookup.NoResultException e) {
                    return getString(R.string.lookup_no_result);
                } catch (Exception e) {
                    return getString(R.string.lookup_error);
                }
            }

            @Override
            protected void onPostExecute(String text) {
                // The fragment may have been detached while the task ran, and show needs the
                // activity to build its TextView.
                if (isAdded()) {
                    show(text);
                }
            }
        }.execute();
    }
}

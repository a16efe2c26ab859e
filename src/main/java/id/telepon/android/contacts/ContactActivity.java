/*
 * Reads every phone row from the contacts provider, sorted by display name, into a plain ListView
 * of names and formatted numbers. The raw numbers are kept in a parallel list, so a tapped
 * position maps back to its number. Call opens the dialer with that number. Lookup runs the
 * injected CallerIDLookup off the main thread and shows the name, or an error text, in a dialog.
 */
package id.telepon.android.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import id.telepon.android.CallerIDLookup;
import id.telepon.android.R;
import id.telepon.android.inject.CountryDetector;
import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

/**
 * The device's contacts, each with its number formatted for the country the phone is in. A tap
 * offers to call the number or look it up.
 */
public class ContactActivity extends RoboActivity {

    @Inject CountryDetector countryDetector;

    /**
     * Kept in the same order as the adapter's rows, so index i here is row i there.
     */
    private final List<String> numbers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        // The projection puts the name at column 0 and the number at column 1, which the loop
        // reads by index.
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (c != null) {
            // The country is read once for the whole list.
            String country = countryDetector.getCountry();
            while (c.moveToNext()) {
                String number = c.getString(1);
                // formatNumber returns null when it cannot format the number, and the raw number
                // is shown instead.
                String formatted = PhoneNumberUtils.formatNumber(number, country);
                // The raw number, not the formatted one, is what Call and Lookup receive.
                numbers.add(number);
                rows.add(c.getString(0) + "\n" + (formatted != null ? formatted : number));
            }
            c.close();
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String number = numbers.get(position);
                new MaterialDialog.Builder(ContactActivity.this)
                        .title(number)
                        .items(new String[]{"Call", "Lookup"})
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (which == 0) {
                                    // ACTION_DIAL only fills in the dialer; the user still places
                                    // the call.
                                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
                                } else {
                                    lookup(number);
                                }
                            }
                        })
                        .show();
            }
        });
        setContentView(list);
    }

    /** Shows who the number is, as the lookup finds it. */
    private void lookup(final String number) {
        // The lookup implementation comes from the injector's binding at the time of the tap.
        final CallerIDLookup callerIDLookup = RoboGuice.getInjector(this).getInstance(CallerIDLookup.class);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Runs on a background thread, since a lookup may block on the network.
                    return callerIDLookup.lookup(number).getName();
                } catch (CallerIDLookup.NoResultException e) {
                    // No match shows lookup_no_result. Any other failure, including a failed
                    // request wrapped in another exception, shows lookup_error.
                    return getString(R.string.lookup_no_result);
                } catch (Exception e) {
                    return getString(R.string.lookup_error);
                }
            }

            @Override
            protected void onPostExecute(String who) {
                // Back on the main thread, the result text becomes the dialog's content under the
                // number.
                new MaterialDialog.Builder(ContactActivity.this).title(number).content(who).positiveText("OK").show();
            }
        }.execute();
    }
}

/*
 * Lists the device's call log. loadCalls reads the log once into the calls list, which backs the
 * adapter, and then labels each call. Hidden, payphone and unknown numbers get fixed texts, and
 * numbers found in the contacts get the contact's name. Any other number gets an in-progress text
 * and a background CallerIDLookup, whose answer replaces that text when it arrives. Tapping a row
 * offers to dial back, plus a profile view when the lookup returned a profile id.
 */
package id.telepon.android.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import id.telepon.android.CallerIDLookup;
import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.contacts.ContactsHelper;
import id.telepon.android.inject.CountryDetector;
import id.telepon.android.profile.ViewProfileActivity;
import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * The phone's call log, newest first: each call's type, number and time, and who called: the
 * contact's name, else what the lookup finds.
 */
public class RecentCallsFragment extends ListFragment {

    @Inject CountryDetector countryDetector;
    @Inject CallerIDLookup callerIDLookup;
    @Inject ContactsHelper contactsHelper;

    @InjectResource(R.drawable.call_incoming) Drawable drawableIncoming;
    @InjectResource(R.drawable.call_outgoing) Drawable drawableOutgoing;
    @InjectResource(R.drawable.call_missed) Drawable drawableMissed;
    @InjectResource(R.string.lookup_in_progress) String lookupInProgress;
    @InjectResource(R.string.lookup_no_result) String lookupNoResult;
    @InjectResource(R.string.lookup_error) String lookupError;
    @InjectResource(R.string.lookup_private) String lookupPrivate;
    @InjectResource(R.string.lookup_payphone) String lookupPayphone;
    @InjectResource(R.string.lookup_unknown) String lookupUnknown;

    /**
     * One call-log row plus what the screen shows for it. who is the label on the row, and
     * profileId is set only by a server lookup.
     */
    static class Call {
        String number;
        int type;
        long date;
        int presentation;
        String who;
        String profileId;
    }

    /**
     * The adapter reads this list directly, so changes show up only after notifyDataSetChanged.
     */
    private final List<Call> calls = new ArrayList<>();
    private ArrayAdapter<Call> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ListFragment is not a RoboGuice fragment, so its members are injected by hand here.
        // injectMembersWithoutViews fills the @Inject and @InjectResource fields before
        // onActivityCreated uses them.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // R.id.name is the text view the base ArrayAdapter binds toString into; getView then
        // overwrites that text with call.who.
        adapter = new ArrayAdapter<Call>(getActivity(), R.layout.list_item_recent_call, R.id.name, calls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Call call = getItem(position);
                ((TextView) view.findViewById(R.id.name)).setText(call.who);
                ((TextView) view.findViewById(R.id.phone)).setText(call.number + "  "
                        + DateUtils.getRelativeTimeSpanString(call.date));
                // Every type other than outgoing or missed gets the incoming icon.
                Drawable icon = call.type == CallLog.Calls.OUTGOING_TYPE ? drawableOutgoing
                        : call.type == CallLog.Calls.MISSED_TYPE ? drawableMissed : drawableIncoming;
                ((TextView) view.findViewById(R.id.name)).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                return view;
            }
        };
        setListAdapter(adapter);
        loadCalls();
    }

    private void loadCalls() {
        // Clearing first keeps a repeated load from duplicating rows.
        calls.clear();
        Cursor c;
        try {
            // DATE DESC puts the newest call first. Without permission to read the call log, the
            // exception message becomes the empty-list text and the list stays empty.
            c = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.NUMBER_PRESENTATION}, null, null, CallLog.Calls.DATE + " DESC");
        } catch (SecurityException e) {
            setEmptyText(e.getMessage());
            return;
        }
        // A null cursor leaves the list empty. The column indexes follow the projection order.
        if (c != null) {
            while (c.moveToNext()) {
                Call call = new Call();
                call.number = c.getString(0);
                call.type = c.getInt(1);
                call.date = c.getLong(2);
                call.presentation = c.getInt(3);
                calls.add(call);
            }
            c.close();
        }
        for (final Call call : calls) {
            // The order of these checks matters. Presentation is tested before the number, so a
            // restricted call is labelled private even when a number is recorded. A null or empty
            // number counts as unknown, so it never reaches the lookup.
            if (call.presentation == CallLog.Calls.PRESENTATION_RESTRICTED) {
                call.who = lookupPrivate;
            } else if (call.presentation == CallLog.Calls.PRESENTATION_PAYPHONE) {
                call.who = lookupPayphone;
            } else if (call.presentation == CallLog.Calls.PRESENTATION_UNKNOWN || call.number == null || call.number.isEmpty()) {
                call.who = lookupUnknown;
            } else {
                // The contacts are queried once for each row, including every repeat of the same
                // number.
                CallerIDResult contact = contactsHelper.getContact(call.number);
                if (contact.isFound()) {
                    call.who = contact.getName();
                } else {
                    call.who = lookupInProgress;
                    // Each unmatched call starts its own task, so a number that appears three
                    // times is looked up three times.
                    lookup(call);
                }
            }
        }
        // This one refresh shows the contact names and the in-progress texts; each finished lookup
        // refreshes the list again.
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks the server about one call in the background. profileId is written on the worker thread,
     * and the label is replaced on the main thread in onPostExecute.
     */
    private void lookup(final Call call) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    CallerIDResult result = callerIDLookup.lookup(call.number);
                    call.profileId = result.getProfileId();
                    return result.getName();
                } catch (CallerIDLookup.NoResultException e) {
                    // On a failure, profileId stays null, so the row's dialog offers no profile.
                    return lookupNoResult;
                } catch (Exception e) {
                    return lookupError;
                }
            }

            @Override
            protected void onPostExecute(String who) {
                call.who = who;
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Call call = calls.get(position);
        List<String> actions = new ArrayList<>();
        actions.add("Call back");
        // "Call back" is always item 0, so the callback treats any other index as "View profile".
        // That item is listed only when profileId is non-empty.
        if (call.profileId != null && !call.profileId.isEmpty()) {
            actions.add("View profile");
        }
        new MaterialDialog.Builder(getActivity())
                .title(call.who)
                .items(actions.toArray(new String[actions.size()]))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which == 0) {
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", call.number, null)));
                        } else {
                            startActivity(new Intent(getActivity(), ViewProfileActivity.class).putExtra("profileId", call.profileId));
                        }
                    }
                })
                .show();
    }
}

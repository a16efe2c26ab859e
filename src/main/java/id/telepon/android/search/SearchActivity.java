/*
 * Hosts a persistent search bar that looks up either a phone number or a directory phrase and
 * lists the results. onCreate sets up the views and the result adapter. It also adds an item-click
 * handler that opens an action dialog for call, profile, web site and share, and wires voice
 * input, suggestions and the search listener. onSearch runs the lookup through ApiManager on an
 * AsyncTask. A phrase starting with "$" is a number lookup that yields one individual result;
 * anything else is a general search whose JSON "result" array becomes business results. Each
 * branch dismisses the progress dialog and swaps the adapter contents on the UI thread.
 */
package id.telepon.android.search;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import id.telepon.android.AppConsts;
import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.api.ApiManager;
import id.telepon.android.inject.CountryDetector;
import id.telepon.android.profile.ViewProfileActivity;
import id.telepon.android.util.Log;
import id.telepon.android.util.WebBrowserHelper;

import java.util.ArrayList;
import java.util.List;

import org.cryse.widget.persistentsearch.DefaultVoiceRecognizerDelegate;
import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.cryse.widget.persistentsearch.VoiceRecognitionDelegate;

import roboguice.activity.RoboActivity;

public class SearchActivity extends RoboActivity {

    /**
     * Request code that matches voice recognition results in onActivityResult to the delegate
     * created in onCreate.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1023;
    private static final String TAG = SearchActivity.class.getSimpleName();
    private PersistentSearchView mSearchView;
    /**
     * Dimming overlay shown while the search field is being edited; tapping it cancels editing.
     */
    private View mSearchTintView;
    /**
     * replaceWith swaps in each finished search's results, and onSearchExit clears them.
     */
    private SearchResultAdapter mResultAdapter;
    private RecyclerView mRecyclerView;

    @Inject
    CountryDetector countryDetector;

    /**
     * Analytics client that records which search type and result action was used.
     */
    private MixpanelAPI mixPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mixPanel = MixpanelAPI.getInstance(this, AppConsts.MIXPANEL_TOKEN);

        mSearchView = (PersistentSearchView) findViewById(R.id.searchview);
        mSearchTintView = findViewById(R.id.view_search_tint);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_search_result);
        // init a recyclerview
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list, so nothing is shown until a search finishes.
        mResultAdapter = new SearchResultAdapter(this, new ArrayList<SearchResult>());
        mRecyclerView.setAdapter(mResultAdapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener(){

            @Override
            public void onItemClick(View view, int position) {
                // position indexes the adapter's current list, that is, the results set by the
                // last replaceWith.
                final SearchResult item = mResultAdapter.get(position);

                // The adapter is built fresh for each click. "Call" and "Share" always appear,
                // "Show Profile" only with a non-empty profile id, and "Visit web site" only with
                // a non-empty web site. Positions therefore shift with what is present, so the
                // choice is matched by label text rather than by index.
                final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(SearchActivity.this);
                adapter.add(new MaterialSimpleListItem.Builder(SearchActivity.this)
                        .content("Call")
                        .icon(new IconicsDrawable(SearchActivity.this, GoogleMaterial.Icon.gmd_call))
                        .build());
                if (item.getProfileId() != null && !item.getProfileId().isEmpty())
                {
                    adapter.add(new MaterialSimpleListItem.Builder(SearchActivity.this)
                            .content("Show Profile")
                            .icon(new IconicsDrawable(SearchActivity.this, GoogleMaterial.Icon.gmd_verified_user))
                            .build());
                }
                if (item.getWebsite() != null && !item.getWebsite().isEmpty())
                {
                    adapter.add(new MaterialSimpleListItem.Builder(SearchActivity.this)
                            .content("Visit web site")
                            .icon(new IconicsDrawable(SearchActivity.this, GoogleMaterial.Icon.gmd_web))
                            .build());
                }

                adapter.add(new MaterialSimpleListItem.Builder(SearchActivity.this)
                        .content("Share")
                        .icon(new IconicsDrawable(SearchActivity.this, GoogleMaterial.Icon.gmd_share))
                        .build());

                // cancelable(true) lets Back or an outside tap close the dialog without taking any
                // action.
                new MaterialDialog.Builder(SearchActivity.this)
                        .cancelable(true)
                        .title(item.getTitle())
                        .adapter(adapter, new MaterialDialog.ListCallback(){
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // The action dialog is dismissed first, so the phone picker,
                                // browser, chooser or profile screen opens on its own.
                                dialog.dismiss();
                                MaterialSimpleListItem listItem = adapter.getItem(which);
                                // These label strings must equal the ones used when building the
                                // adapter; a choice with no matching label does nothing.
                                if (listItem.getContent().equals("Call"))
                                {
                                    mixPanel.track("Directory item call");
                                    // Lists every phone number of the item; the chosen index
                                    // "which" maps straight back into getPhones.
                                    new MaterialDialog.Builder(SearchActivity.this)
                                            .title(getResources().getString(R.string.select_phone_number))
                                            .items(item.getPhones().toArray(new String[item.getPhones().size()]))
                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                @Override
                                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                    String value = item.getPhones().get(which);
                                                    Log.d(TAG, "Dialling " + value);
                                                    // ACTION_DIAL opens the dialer with the number
                                                    // filled in but does not place the call. Uri.encode
                                                    // escapes characters such as '#' so they stay part
                                                    // of the number in the tel URI.
                                                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                    callIntent.setData(Uri.parse("tel:" + Uri.encode(value)));
                                                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(callIntent);
                                                }
                                            })
                                            .show();
                                } else if (listItem.getContent().equals("Visit web site"))
                                {
                                    mixPanel.track("Directory item visit website");
                                    WebBrowserHelper.openWeb(SearchActivity.this, item.getTitle(), item.getWebsite());
                                } else if (listItem.getContent().equals("Share"))
                                {
                                    mixPanel.track("Directory item share");
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    // The share text is the title and a blank line, followed by
                                    // the description, location, comma-joined phones and web site,
                                    // each on its own line and each only when present. For
                                    // example, title "Cafe" with phones ["021 1", "021 2"] and
                                    // nothing else gives "Cafe\n\n021 1,021 2\n".
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(item.getTitle() + "\n\n");
                                    if (item.getDescription() != null && !item.getDescription().isEmpty())
                                    {
                                        sb.append(item.getDescription() + "\n");
                                    }
                                    if (item.getLocation() != null && !item.getLocation().isEmpty())
                                    {
                                        sb.append(item.getLocation() + "\n");

                                    }
                                    if (item.getPhones() != null && !item.getPhones().isEmpty())
                                    {
                                        sb.append(TextUtils.join(",", item.getPhones())+"\n");
                                    }
                                    if (item.getWebsite() != null && !item.getWebsite().isEmpty())
                                    {
                                        sb.append(item.getWebsite()+ "\n");
                                    }
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.getTitle());
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                                } else if (listItem.getContent().equals("Show Profile"))
                                {
                                    mixPanel.track("Directory show profile");
                                    Intent dialogIntent = new Intent(SearchActivity.this, ViewProfileActivity.class);
                                    Log.d(TAG, "Launching profile activity: " + item.getProfileId());
                                    // ViewProfileActivity reads the profile to show from the
                                    // "profileId" extra.
                                    dialogIntent.putExtra("profileId", item.getProfileId()); //Optional parameters
                                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(dialogIntent);
                                }
                            }
                        })
                        .show();
            }
        }));

        VoiceRecognitionDelegate delegate = new DefaultVoiceRecognizerDelegate(this, VOICE_RECOGNITION_REQUEST_CODE);
        // Voice input is wired only when the device offers recognition; otherwise the search view
        // has no voice delegate.
        if(delegate.isVoiceRecognitionAvailable())
            mSearchView.setVoiceRecognitionDelegate(delegate);
        mSearchView.setHomeButtonListener(new PersistentSearchView.HomeButtonListener() {
            @Override
            public void onHomeButtonClick() {
                SearchActivity.this.finish();
            }
        });

        mSearchTintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.cancelEditing();
            }
        });

        // Suggestions use the country reported by CountryDetector when the activity is created.
        mSearchView.setSuggestionBuilder(new SampleSuggestionsBuilder(SearchActivity.this, countryDetector.getCountry()));

        mSearchView.setSearchListener(new PersistentSearchView.SearchListener() {
            @Override
            public void onSearchEditOpened() {
                // Fade the tint view in
                mSearchTintView.setVisibility(View.VISIBLE);
                // Setting a plain listener replaces the hiding listener from onSearchEditClosed on
                // the view's animator, so this fade-in does not end by hiding the overlay.
                mSearchTintView.animate().alpha(1.0f).setDuration(300).setListener(new SimpleAnimationListener()).start();
            }

            @Override
            public void onSearchEditClosed() {
                // Fade the tint view out and hide it afterwards
                mSearchTintView.animate().alpha(0.0f).setDuration(300).setListener(new SimpleAnimationListener(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The overlay is hidden only once the fade has finished, so it stays
                        // visible while fading out and stops catching taps afterwards.
                        mSearchTintView.setVisibility(View.GONE);
                    }
                }).start();
            }

            @Override
            public boolean onSearchEditBackPressed() {
                // Returning false leaves the back key inside editing to the search view's own
                // handling.
                return false;
            }

            @Override
            public void onSearchExit() {
                // Leaving search empties the adapter and hides the list, so a later search starts
                // from a blank screen.
                mResultAdapter.clear();
                if (mRecyclerView.getVisibility() == View.VISIBLE)
                    mRecyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onSearchTermChanged(String term) {

            }

            @Override
            public void onSearch(String text) {
                // Called when the keyboard search button pressed.
                mRecyclerView.setVisibility(View.GONE);

                Log.d(TAG, "Search :" + text);
                // Copied into finals so the anonymous background task can use the phrase, activity
                // and dialog.
                final String phrase = text;
                final Activity context = SearchActivity.this;
                // Whichever path the task takes, success, non-success status or exception,
                // dismisses this dialog on the UI thread.
                final ProgressDialog progress = new ProgressDialog(SearchActivity.this);
                progress.setTitle("Search");
                progress.setMessage("Performing search");
                progress.show();

                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        try {
                            ApiManager apiManager = new ApiManager(SearchActivity.this);
                            // A leading "$" selects the number lookup on the rest of the phrase;
                            // for example, "$0215550" looks up "0215550" for the detected country.
                            if (phrase.startsWith("$"))
                            {
                                mixPanel.track("Search by phone number");
                                // Perform search for phone number
                                CallerIDResult result = apiManager.lookupNumber(phrase.substring(1), countryDetector.getCountry());

                                // The progress dialog is dismissed before the result item is
                                // built, so it closes even if building the item fails.
                                SearchActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null)
                                            progress.dismiss();
                                    }
                                });

                                final List<SearchResult> newResults = new ArrayList<SearchResult>();

                                ArrayList<String> phoneList = new ArrayList<String>();
                                phoneList.add(result.getPhoneNumber());
                                // The number lookup always yields exactly one Individual result.
                                // Its third argument is the address, or the location when the
                                // address is null or empty, and its only phone is the looked-up
                                // number.
                                SearchResult item = new SearchResult(SearchResult.SearchResultType.Individual, result.getName(), (result.getAddress() != null && !result.getAddress().isEmpty()) ? result.getAddress() : result.getLocation(), result.getDescription(), phoneList, null, result.getPicture());

                                if (result.getProfileId() != null && !result.getProfileId().isEmpty())
                                    item.setProfileId(result.getProfileId());

                                newResults.add(item);

                                SearchActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mResultAdapter.replaceWith(newResults);
                                        mResultAdapter.notifyDataSetChanged();
                                        mRecyclerView.setAdapter(mResultAdapter);
                                        // The list becomes visible again only after the new
                                        // results are in place; onSearch hid it at the start.
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                mixPanel.track("General search");
                                JsonObject result = apiManager.search(phrase);

                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null)
                                            progress.dismiss();
                                    }
                                });
                                // Only a "success" status fills the list; any other status leaves
                                // it hidden. A missing "status" field throws and ends in the catch
                                // below.
                                if (result.get("status").getAsString().equalsIgnoreCase("success")) {
                                    final List<SearchResult> newResults = new ArrayList<SearchResult>();
                                    JsonArray list = result.get("result").getAsJsonArray();
                                    for (int i = 0; i < list.size(); i++) {
                                        JsonObject entry = list.get(i).getAsJsonObject();
                                        ArrayList<String> phones = new ArrayList<String>();
                                        // An entry without a "phone" array gets an empty phone
                                        // list, so its Call dialog has nothing to pick.
                                        if (entry.has("phone")) {
                                            JsonArray phoneList = entry.getAsJsonArray("phone");
                                            for (int pi = 0; pi < phoneList.size(); pi++) {
                                                phones.add(phoneList.get(pi).getAsString());
                                            }
                                        }
                                        // Each entry needs "title", "address" and "city"; a
                                        // missing one throws and the catch drops the whole search,
                                        // not just that entry. "website" is optional and becomes
                                        // null when absent.
                                        SearchResult item = new SearchResult(SearchResult.SearchResultType.Business, entry.get("title").getAsString(), entry.get("address").getAsString(), entry.get("city").getAsString(), phones, entry.has("website") ? entry.get("website").getAsString() : null, "");
                                        newResults.add(item);
                                    }

                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mResultAdapter.replaceWith(newResults);
                                            mResultAdapter.notifyDataSetChanged();
                                            mRecyclerView.setAdapter(mResultAdapter);
                                            mRecyclerView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            // Any network or parsing failure is logged; the UI only closes the
                            // progress dialog and the list stays hidden.
                            Log.e(TAG, "Search error: " + ex.getMessage());
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progress != null)
                                        progress.dismiss();
                                }
                            });
                        }
                        return true;
                    }
                }.execute(null, null, null);
            }

            @Override
            public void onSearchCleared() {
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful recognitions from the voice request are used; everything still goes on
        // to super afterwards.
        if(requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // All recognized alternatives are handed to the search view, which fills its
                    // text field from them.
                    mSearchView.populateEditText(matches);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        // The first Back press only ends search editing; a Back press outside editing closes the
        // activity.
        if(mSearchView.isEditing())
            mSearchView.cancelEditing();
        else
            super.onBackPressed();
    }
}

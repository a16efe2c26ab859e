/*
 * Shows the "about" text and a badge grid for a profile passed as a JSON string in the "profile"
 * argument. onViewCreated parses the argument, shows the about text or an italic "No information"
 * placeholder, and turns each badge into a BadgeInfo. The badges go through BadgeListAdapter,
 * wrapped in AsymmetricGridViewAdapter. The grid is set to two columns, tapping a badge opens a
 * dialog with its title and description, and the scroll view is registered with
 * MaterialViewPagerHelper.
 */
package id.telepon.android.profile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import id.telepon.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ProfileAboutFragmentView extends RoboFragment {

	private static final String TAG = ProfileAboutFragmentView.class.getSimpleName();

    @InjectView(R.id.about)
    TextView _about;
    
    @InjectView(R.id.badge_card)
    CardView _badge_card;
    
    @InjectView(R.id.badge_list)
    AsymmetricGridView _badge_list;
    
	/**
	 * Looked up by hand in onViewCreated and registered with MaterialViewPagerHelper so the pager
	 * can track this page's scrolling.
	 */
	private ObservableScrollView mScrollView;

    /**
     * No arguments are set here, so a fragment made only this way skips the profile branch and
     * keeps the layout's default about text and badge card.
     */
    public static ProfileAboutFragmentView newInstance() {
        return new ProfileAboutFragmentView();
    }
 
    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_view_about, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	    mScrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);
			
		// get existing profile information (if any)
        
        // payload contains info about the profile represented in JSON format
        List<BadgeInfo> items = new ArrayList<BadgeInfo>();
        
        if  (getArguments() != null) {
        	// A missing "profile" string, or a value that is not a JSON object, makes the parse or
        	// the cast throw.
        	String userProfileString = getArguments().getString("profile");
        	
        	// parse into json
        	JsonParser parser = new JsonParser();
        	JsonObject profile = (JsonObject) parser.parse(userProfileString);
            
        	// A missing or JSON-null "about" gets the italic placeholder; a null typeface with
        	// ITALIC uses the default font family.
        	if (profile.has("about") && !profile.get("about").isJsonNull()) {
                _about.setText(profile.get("about").getAsString());
            } else {
                _about.setText("No information");
                _about.setTypeface(null, Typeface.ITALIC);
            }
        	
			// Any "badges" key shows the card; for example, an empty array skips the loop and
			// gives a visible card with an empty grid.
			if (profile.has("badges")) {
				JsonArray badgeList = profile.getAsJsonArray("badges");
				for (int i=0; i < badgeList.size(); i++) {
					JsonObject badge = badgeList.get(i).getAsJsonObject();
					
					// The third argument is the array index plus one, so badges get 1, 2, 3 in
					// array order.
					BadgeInfo badgeInfo = new BadgeInfo(1, 1, i+1);
			        // Each badge needs title, description and imageUrl; a missing key throws here
			        // and stops the rest of onViewCreated.
			        badgeInfo.setTitle(badge.get("title").getAsString());
			        badgeInfo.setDescription(badge.get("description").getAsString());
			        badgeInfo.setImageUrl(badge.get("imageUrl").getAsString());
			        items.add(badgeInfo);			      
				}
				
				// setup adapter
	            ListAdapter adapter = new BadgeListAdapter(getActivity(), items);

	            AsymmetricGridViewAdapter asymmetricAdapter =
	                    new AsymmetricGridViewAdapter<>(getActivity(), _badge_list, adapter);
				_badge_list.setAdapter(asymmetricAdapter);
				
				_badge_card.setVisibility(View.VISIBLE);
			} else {
				_badge_card.setVisibility(View.GONE);
			}

        }

        // Applied whether or not arguments exist; determineColumns is called after setting the
        // count so the grid uses two columns.
        _badge_list.setRequestedColumnCount(2);
        _badge_list.determineColumns();
        
        _badge_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    	
                // The cast assumes the adapter returns the BadgeInfo objects built above.
                BadgeInfo badgeInfo = (BadgeInfo) parent.getItemAtPosition(position);
            	
                new MaterialDialog.Builder(getActivity())
                .title(badgeInfo.getTitle())
                .content(badgeInfo.getDescription())
                .positiveText("OK")
                .show(); 
            }
        });
        
		MaterialViewPagerHelper.registerScrollView(getActivity(), mScrollView, null);

	}

	/*
	 * (non-Javadoc)
	 * @see roboguice.fragment.RoboFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
			
	}  
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}

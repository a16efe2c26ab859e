/*
 * Shows the education part of a profile, read from a JSON string that the fragment gets in its
 * arguments under the key "profile". The view is inflated in onCreateView. Then onViewCreated
 * parses the string, copies the values under "education", "major" and "graduation" of the nested
 * "professional" object into three text views, and registers the scroll view with the pager header
 * helper. The arguments therefore have to be set before the view is created, as
 * ProfilePagerAdapter does.
 */
package id.telepon.android.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import id.telepon.android.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ProfileEducationFragmentView extends RoboFragment {
    private static final String TAG = ProfileEducationFragmentView.class.getSimpleName();

    @InjectView(R.id.education)
    TextView _education;
    @InjectView(R.id.major)
    TextView _major;
    @InjectView(R.id.graduation)
    TextView _graduation;

    private ObservableScrollView mScrollView;

    public static ProfileEducationFragmentView newInstance() {
        return new ProfileEducationFragmentView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_view_education, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The super call has to come first, because RoboFragment fills the @InjectView fields
        // there and the setText calls below would otherwise reach null views.
        super.onViewCreated(view, savedInstanceState);

        mScrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);
        // With no arguments the three views keep their layout text, but the scroll view is still
        // registered.
        if (getArguments() != null) {
            String userProfileString = getArguments().getString("profile");

            // The actual JSON parsing here.
            JsonParser parser = new JsonParser();
            // The cast requires the top-level JSON value to be an object. Each key below is tested
            // with has(), so a missing key leaves that view unchanged instead of clearing it.
            JsonObject profile = (JsonObject) parser.parse(userProfileString);
            if (profile.has("professional")){
                JsonObject education = profile.get("professional").getAsJsonObject();
                if (education.has("education")){
                    _education.setText(education.get("education").getAsString());
                }
                if (education.has("major")){
                    _major.setText(education.get("major").getAsString());
                }
                if (education.has("graduation")){
                    _graduation.setText(education.get("graduation").getAsString());
                }
            }
        }

         // This ties this page's scroll position to the activity's MaterialViewPager, so the
         // shared header reacts when the page scrolls.
         MaterialViewPagerHelper.registerScrollView(getActivity(), mScrollView, null);
    }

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

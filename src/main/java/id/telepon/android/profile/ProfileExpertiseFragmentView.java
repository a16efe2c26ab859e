/*
 * onViewCreated parses the argument and sets each text view only when its key is present. An
 * absent key, or an absent "professional" object, leaves the layout's own text in place. The
 * method then registers the scroll view with the material view pager.
 */
package id.telepon.android.profile;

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

/**
 * Shows the expertise fields of a profile passed as JSON text under the "profile" argument. The
 * fields are read from the "professional" object.
 */
public class ProfileExpertiseFragmentView extends RoboFragment {

    @InjectView(R.id.years_of_experience)
    TextView _years_of_experience;
    @InjectView(R.id.expertise)
    TextView _expertise;

    /**
     * Sets no arguments; unless the caller adds a "profile" argument, both views keep their layout
     * text.
     */
    public static ProfileExpertiseFragmentView newInstance() {
        return new ProfileExpertiseFragmentView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_view_expertise, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // The argument must be the text of a JSON object, and "professional", when present,
            // must be a JSON object, or the casts throw.
            JsonObject profile = (JsonObject) new JsonParser().parse(getArguments().getString("profile"));
            if (profile.has("professional")) {
                JsonObject professional = profile.get("professional").getAsJsonObject();
                if (professional.has("yearsExp")) {
                    // The value is read with getAsString, so a JSON number such as 5 shows as "5".
                    _years_of_experience.setText(professional.get("yearsExp").getAsString());
                }
                if (professional.has("expertise")) {
                    _expertise.setText(professional.get("expertise").getAsString());
                }
            }
        }

        // Requires an ObservableScrollView with id scrollView in the layout.
        MaterialViewPagerHelper.registerScrollView(getActivity(), (ObservableScrollView) view.findViewById(R.id.scrollView), null);
    }
}

/*
 * onViewCreated parses the profile JSON from the arguments and reads its email and phone through
 * text. It hands each value to show, which either hides the button or appends the value to the
 * label and wires the button to an intent. The buttons only open the mail app or the dialer with
 * the value filled in.
 */
package id.telepon.android.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import id.telepon.android.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Lets the user write to or call the profile passed as JSON text under the "profile" argument. A
 * button whose "email" or "phone" the profile lacks stays hidden.
 */
public class ProfileContactFragmentView extends RoboFragment {

    @InjectView(R.id.send_email)
    Button _sendEmail;
    @InjectView(R.id.call)
    Button _call;

    /**
     * Sets no arguments; unless the caller adds a "profile" argument, both buttons end up hidden.
     */
    public static ProfileContactFragmentView newInstance() {
        return new ProfileContactFragmentView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_view_contact, container, false);
    }

    /**
     * Gives an empty string for an absent key or a JSON null, and show takes that as the sign to
     * hide the button.
     */
    private static String text(JsonObject profile, String key) {
        return profile.has(key) && !profile.get(key).isJsonNull() ? profile.get(key).getAsString() : "";
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String email = "", phone = "";
        if (getArguments() != null) {
            // The argument must be the text of a JSON object, or the cast fails.
            JsonObject profile = (JsonObject) new JsonParser().parse(getArguments().getString("profile"));
            email = text(profile, "email");
            phone = text(profile, "phone");
        }
        show(_sendEmail, email, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
        show(_call, phone, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));

        // The layout must contain an ObservableScrollView with id scrollView. Registering it with
        // the enclosing material view pager ties its scrolling to that pager's header.
        MaterialViewPagerHelper.registerScrollView(getActivity(), (ObservableScrollView) view.findViewById(R.id.scrollView), null);
    }

    private void show(Button button, String value, final Intent intent) {
        if (value.isEmpty()) {
            button.setVisibility(View.GONE);
            return;
        }
        // Appends to the label inflated from the layout, so a label "Call" becomes "Call "
        // followed by the number. Each new view starts again from the layout's label, so the text
        // is extended only once.
        button.setText(button.getText() + " " + value);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }
}

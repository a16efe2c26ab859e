/*
 * Shows the user's profile background on an image button and lets them replace it. Tapping the
 * button starts SelectWallpaperActivity for a result; when it returns OK with a "background_url"
 * extra, the URL is saved in the injected SharedPreferences under "profile_background_url" and
 * loadBackground runs again. loadBackground reads that saved URL and has Picasso decode the image
 * into a Target that sets it on the button. The first load happens in onActivityCreated, so a
 * previously saved background appears as soon as the fragment is shown.
 */
package id.telepon.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import id.telepon.android.R;
import id.telepon.android.shop.SelectWallpaperActivity;
import id.telepon.android.util.Log;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class BackgroundProfileFragment extends RoboFragment {
    private static final String TAG = BackgroundProfileFragment.class.getSimpleName();
    public static final int SELECT_WALLPAPER = 1001;

    @Inject
    SharedPreferences preferences;

    @InjectView(R.id.background_picker)
    ImageButton _background_picker;

    /**
     * Kept in a field so the pending request's target stays strongly referenced; Picasso holds
     * targets weakly and could otherwise drop the callback before the bitmap arrives.
     */
    private Target loadTarget;

    public BackgroundProfileFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_background, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void loadBackground() {

        String url = preferences.getString("profile_background_url", "");

        // An empty string is the preference default, so nothing is loaded until a wallpaper has
        // been chosen at least once.
        if(!url.isEmpty()) {
            Log.d(TAG, "Background " + url);


            loadTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.d(TAG,"Background loaded");
                    BitmapDrawable bdrawable = new BitmapDrawable(bitmap);
                    _background_picker.setImageDrawable(bdrawable);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d(TAG, "Load background failed");
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // A height of 0 keeps the aspect ratio, and onlyScaleDown leaves narrower images
            // untouched: a 1600x900 image becomes 800x450, while a 600x400 one stays 600x400.
            Picasso.with(getActivity()).load(url)
                    .resize(800, 0)
                    .onlyScaleDown()
                    .into(loadTarget);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_WALLPAPER) {
            Log.d(TAG,"onActivityResult SELECT_WALLPAPER");
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK without the extra leaves the stored URL and the shown background
                // unchanged.
                if (data.hasExtra("background_url")) {
                    preferences.edit().putString("profile_background_url", data.getStringExtra("background_url")).apply();
                    loadBackground();
                } else {
                    Log.d(TAG, "No background url passed");
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Wired here, after the view exists, because the injected button is only available once
        // the view has been created.
        _background_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),SelectWallpaperActivity.class);
                startActivityForResult(i, SELECT_WALLPAPER);
            }
        });

        loadBackground();
    }
}

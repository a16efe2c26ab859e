/*
 * Shows a profile in a full-screen MaterialViewPager. onCreate takes the profile id from an extra
 * or from the URI of a VIEW intent. With an id, it asks ApiManager for the profile and fills the
 * name, description, picture, pages and background from the JSON result. Without one, it uses the
 * "name" and "picture" extras under a fixed header. Every background goes through one shared
 * Picasso target. That target extracts colours with ColorArt on a new thread, recolours the text,
 * title strip and header, and only then builds the context menu, so the menu exists only after a
 * background image has loaded.
 */
package id.telepon.android.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.devddagnet.bright.lib.Bright;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.header.HeaderDesign;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;

import de.hdodenhof.circleimageview.CircleImageView;

import id.telepon.android.R;
import id.telepon.android.api.ApiManager;
import id.telepon.android.util.DeviceInfoHelper;
import id.telepon.android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.michaelevans.colorart.library.ColorArt;

import roboguice.activity.RoboActionBarActivity;

public class ViewProfileActivity extends RoboActionBarActivity {

    private static final String TAG = ViewProfileActivity.class.getSimpleName();
    CircleImageView profile;
    TextView name;
    TextView description;
    MaterialViewPager mViewPager;
    /**
     * Assigned by the background-loading thread before any reader runs. adjustTextColors and
     * buildContextMenu both read it and need it set.
     */
    ColorArt colorArt;
    /**
     * Stays null until a background bitmap has loaded; the options handler and onBackPressed check
     * for that.
     */
    private ContextMenuDialogFragment mMenuDialogFragment;
    private Toolbar toolbar;
    private String profileId = null;

    /**
     * When set, this local file is used as the background, and the server's background URL is
     * ignored.
     */
    private String previewBackgroundPath = null;

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target; a target held
     * nowhere else could be collected before its image arrives.
     */
    private Target picassoTarget = null;

    /**
     * The bitmap argument is not read. The colours come from the colorArt field, so that field
     * must be assigned first. The work is posted to the main thread because this is called from a
     * worker thread.
     */
    private void adjustTextColors(Bitmap bitmap) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                name.setTextColor(colorArt.getPrimaryColor());
                description.setTextColor(colorArt.getSecondaryColor());
            }
        });
    }

    /**
     * resize(800, 0) sets the width to 800 and keeps the aspect ratio, while onlyScaleDown leaves
     * smaller images alone. For example, a 1600x900 image arrives as 800x450, and a 600x400 image
     * stays 600x400.
     */
    private void setProfileBackground(String url) {

        Picasso.with
                (ViewProfileActivity.this)
                .load(url).resize(800, 0)
                .onlyScaleDown().into(picassoTarget);
    }

    Bright.Luminance bright = Bright.setup(5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, which is why this comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);


        Intent intent = getIntent();

        // Get intent and action
        if (intent != null) {

            String action = intent.getAction();

            // With no data URI, the id comes from the "profileId" extra; if that extra is missing,
            // profileId stays null and the screen uses the name and picture extras instead.
            if (intent.getData() == null) {
                profileId = intent.getStringExtra("profileId");
                Log.d(TAG, "Passed profileId=" + profileId);

                if (intent.hasExtra("previewBackgroundPath")) {
                    previewBackgroundPath = intent.getStringExtra
                            ("previewBackgroundPath");
                    Log.d(TAG, "Found preview background path " + previewBackgroundPath);
                }
            } else {
                Uri data = intent.getData();

                if (data != null) {
                    Log.d(TAG, String.format("Found intent %s data: %s", action, data.toString()));

                    // Only VIEW intents are parsed, so a data URI with another action leaves
                    // profileId null.
                    if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
                        // Check for profileId
                        String url = data.toString();

                        if (url.startsWith("telepon")) {
                            profileId = url.substring(url.indexOf("/profile/") + "/profile/".length());
                        } else {
                            profileId = url.substring(url.indexOf("/p/") + 3);
                        }

                        Log.d(TAG, "Found profileId=" + profileId);
                    }
                }
            }
        }

        profile = (CircleImageView) findViewById(R.id.profile_image);
        name = (TextView) findViewById(R.id.name);
        description = (TextView) findViewById(R.id.description);

        mViewPager = (MaterialViewPager) findViewById(R.id.material_view_pager);

        // The pager's own toolbar becomes the action bar with its home, logo and title all hidden,
        // and only when the pager provides one.
        toolbar = mViewPager.getToolbar();

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Hide the home button, logo and title
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }

        // Every background load, whether a preview file or a server URL, ends in this target, and
        // it is set up before either load can start.
        picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                // ColorArt reads the whole bitmap, so extraction runs on a new thread; all view
                // changes are then posted back to the main thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Assigned before adjustTextColors and the runnable below read it.
                        colorArt = new ColorArt(bitmap);

                        adjustTextColors(bitmap);

                        // One drawable instance is shared by the pager image and every page's
                        // header design.
                        final Drawable background = new BitmapDrawable(
                                getResources(), bitmap);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mViewPager.getPagerTitleStrip()
                                        .setTextColor(colorArt.getDetailColor());
                                mViewPager.setImageDrawable(background, 0);
                                // Every page's header uses the extracted background color and this
                                // image. It is set before the header is told to change.
                                mViewPager.setMaterialViewPagerListener(new MaterialViewPager.Listener() {
                                    @Override
                                    public HeaderDesign getHeaderDesign(int i) {
                                        return HeaderDesign.fromColorAndDrawable(colorArt.getBackgroundColor(),
                                                background);

                                    }
                                });
                                // Called after the listener is replaced so the header is redrawn
                                // with the new colour and image.
                                mViewPager.notifyHeaderChanged();
                                // Rebuilt on every successful load, so the menu icons use the
                                // colours of the latest background.
                                buildContextMenu();
                            }
                        });
                    }
                });

                thread.start();


            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // On failure the text keeps its layout colours, and no context menu is built.
                Log.e(TAG, "Bitmap failed");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        /**
         * Get profile when there is profileId
         */
        if (profileId != null) {

            // The task only issues the request; the result arrives later through the callback
            // passed to getProfile.
            AsyncTask myTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {

                    try {

                        ApiManager api = new ApiManager(ViewProfileActivity.this);
                        api.getProfile(profileId, new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // A screen destroyed meanwhile, e.g. recreated on rotation, shows
                                // nothing more; its successor asks again.
                                if (getSupportFragmentManager().isDestroyed()) {
                                    return;
                                }

                                // A request error shows a dialog and leaves the screen empty.
                                if (e != null) {
                                    final String errorMessage = e.getMessage();
                                    Log.e(TAG, "View profile error " + errorMessage);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new SweetAlertDialog(ViewProfileActivity.this,
                                                    SweetAlertDialog
                                                            .ERROR_TYPE)
                                                    .setTitleText("View profile")
                                                    .setContentText("An error has occurred when " +
                                                            "trying to view profile: " + errorMessage)
                                                    .show();

                                        }
                                    });
                                } else {
                                    // The result must carry a "status" field. Any value other than
                                    // "success", compared without regard to case, leaves the
                                    // screen as it is.
                                    String status = result.get("status").getAsString();

                                    Log.d(TAG, "Get profile status: " + status);

                                    if (status.equalsIgnoreCase("success")) {


                                        // A preview file takes precedence; the server background
                                        // is loaded only when no preview path was passed.
                                        if (previewBackgroundPath == null) {
                                            setProfileBackground(result.get("backgroundUrl")
                                                    .getAsString());

                                        }

                                        mViewPager.getViewPager()
                                                .setAdapter(new ProfilePagerAdapter
                                                        (getSupportFragmentManager(), result));
                                        // The off-screen limit is set to the page count so every
                                        // page stays created; with three pages, the limit is
                                        // three.
                                        mViewPager.getViewPager().setOffscreenPageLimit(
                                                mViewPager.getViewPager().getAdapter().getCount());
                                        // The title strip is bound only after the adapter is
                                        // installed, so it can read the page titles.
                                        mViewPager.getPagerTitleStrip()
                                                .setViewPager(mViewPager.getViewPager());

                                        name.setText(result.get("fullName").getAsString());
                                        description.setText(result.get("description")
                                                .getAsString());

                                        // default_profile shows while the picture loads and stays
                                        // if the load fails.
                                        Picasso.with(ViewProfileActivity.this)
                                                .load(result.get
                                                        ("profilePicture").getAsString())
                                                .placeholder(R.drawable.default_profile)
                                                .error(R.drawable.default_profile)
                                                .into(profile);

                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Catches exceptions thrown while the request is being made. It installs a
                        // pager with null data so the pages still exist, then shows a fatal-error
                        // dialog.
                        Log.e(TAG, "Get profile error: " + ex.getMessage());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mViewPager.getViewPager()
                                        .setAdapter(new ProfilePagerAdapter
                                                (getSupportFragmentManager(), null));
                            }


                        });

                        final String message = ex.getMessage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new SweetAlertDialog(ViewProfileActivity.this, SweetAlertDialog
                                        .ERROR_TYPE)
                                        .setTitleText("User Profile")
                                        .setContentText("Fatal error has occurred: " + message)
                                        .show();
                            }
                        });
                    }

                    return true;
                }
            };
            myTask.execute(null, null, null);
        } else

        {

            /**
             * Use the data passed in the intent
             */

                if (getIntent().getStringExtra("name") != null && !getIntent().getStringExtra("name").isEmpty()) {
                    // Only a non-empty "name" extra fills the header and installs the pages;
                    // otherwise the pager gets no adapter.
                    name.setText(getIntent().getStringExtra("name"));
                    String url = getIntent().getStringExtra("picture");
                    Log.d(TAG, "Picture profile URL " + url);

                    Picasso.with(this).load(url)
                            .placeholder(R.drawable.default_profile)
                            .error(R.drawable.default_profile)
                            .into(profile);

                    mViewPager.getViewPager().setAdapter(new ProfilePagerAdapter
                            (getSupportFragmentManager(), null));

                    mViewPager.getViewPager().setOffscreenPageLimit(mViewPager.getViewPager()
                            .getAdapter().getCount());

                    mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());

                }

                // Every page gets a white header with a fixed image URL, whether or not the name
                // extra was present.
                mViewPager.setMaterialViewPagerListener(new MaterialViewPager
                        .Listener() {
                    @Override
                    public HeaderDesign getHeaderDesign(int page) {
                        return HeaderDesign.fromColorResAndUrl(R.color
                                        .white, "http://img.sample" +
                                        ".example/wallpapers/201512/white_sky.jpg");
                    }
                });

        }

        // Runs for both branches. When a preview path is present, the server background was
        // skipped above, so this file is the only background loaded.
        if (previewBackgroundPath != null)

        {
            Picasso.with
                    (ViewProfileActivity.this)
                    .load(new File(previewBackgroundPath)).resize(800, 0)
                    .onlyScaleDown().into(picassoTarget);
        }

    }

    /**
     * Builds three menu entries coloured from colorArt, so it may run only after a background has
     * loaded. Each call replaces the previous dialog fragment.
     */
    private void buildContextMenu() {
        MenuObject follow = new MenuObject("Follow");
        follow.setDrawable(new IconicsDrawable(this,
                GoogleMaterial.Icon.gmd_favorite)
                .paddingDp(32)
                .backgroundColor(colorArt.getBackgroundColor())
                .color(colorArt.getSecondaryColor())
                .sizeDp(120));

        MenuObject friend = new MenuObject("Add as friend");
        friend.setDrawable(new IconicsDrawable(this,
                GoogleMaterial.Icon.gmd_person_add)
                .paddingDp(32)
                .backgroundColor(colorArt.getBackgroundColor())
                .color(colorArt.getSecondaryColor())
                .sizeDp(120));

        MenuObject message = new MenuObject("Send message");
        message.setDrawable(new IconicsDrawable(this,
                GoogleMaterial.Icon.gmd_message)
                .paddingDp(32)
                .backgroundColor(colorArt.getBackgroundColor())
                .color(colorArt.getSecondaryColor())
                .sizeDp(120));
        List<MenuObject> menuObjects = new ArrayList<>();
        menuObjects.add(follow);
        menuObjects.add(friend);
        menuObjects.add(message);

        MenuParams menuParams = new MenuParams();
        // The 60 dp action-bar height is converted to pixels for this device.
        menuParams.setActionBarSize(DeviceInfoHelper.dpToPx(this, 60));
        menuParams.setMenuObjects(menuObjects);
        menuParams.setFitsSystemWindow(true);
        menuParams.setClosableOutside(true);
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_profile_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.context_menu:
                // The tag lookup keeps a second copy of the menu from being shown while one is
                // already attached.
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment
                        .TAG) == null) {

                    if (mMenuDialogFragment != null) {
                        mMenuDialogFragment.show(getSupportFragmentManager(),
                                ContextMenuDialogFragment.TAG);
                    } else {
                        Log.w(TAG, "mMenuDialogFragment is null?");
                    }
                }
            // After the break, every item, this one included, is passed on to the superclass
            // handler.
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
     public void onBackPressed() {

        if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            mMenuDialogFragment.dismiss();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }
}

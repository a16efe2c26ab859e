/*
 * Hosts the profile editor. onCreate fills a ViewPager with three titled pages, links the sliding
 * tab strip to it, and binds the store's in-app billing service, whose stub arrives later through
 * mServiceConn. buySubscription starts the store's purchase flow, and the answer returns through
 * onActivityResult, which passes it on to every attached fragment. onDestroy unbinds the billing
 * service once a stub has arrived.
 */
package id.telepon.android.profile;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.android.vending.billing.IInAppBillingService;
import com.google.inject.Inject;

import cn.pedant.SweetAlert.SweetAlertDialog;
import id.telepon.android.R;
import id.telepon.android.util.Log;
import id.telepon.android.widget.SlidingTabLayout;
import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

/**
 * Edits the user's profile in three tabs: basic, professional and background. The professional
 * tab stays locked until the subscription is bought through the store's billing service.
 */
public class CreateProfileActivity extends RoboActionBarActivity {

    private static final String TAG = CreateProfileActivity.class.getSimpleName();
    /**
     * Kept below 0x10000 so that the upper-bits test in onActivityResult lets the purchase result
     * through to the tabs.
     */
    public static final int PURCHASE_REQUEST = 10001;

    @InjectView(R.id.pager)
    ViewPager pager;
    @InjectView(R.id.tabs)
    SlidingTabLayout tabs;
    @Inject
    SharedPreferences preferences;

    /**
     * Null until onServiceConnected runs, which happens some time after bindService returns, and
     * null again after a disconnect.
     */
    IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(),
                new CharSequence[]{"Basic", "Professional", "Background"}, preferences));
        tabs.setViewPager(pager);

        // The intent names the store's package because newer Android versions reject an implicit
        // intent for bindService. Binding is asynchronous, so mService is still null when onCreate
        // returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (mService != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    /**
     * Builds the tabs again, e.g. once the professional subscription is active.
     */
    public void reloadActivity() {
        // The new instance, started with the same intent, runs onCreate again and builds a fresh
        // adapter and a fresh billing connection.
        finish();
        startActivity(getIntent());
    }

    /**
     * Asks the billing service for the subscription; its answer comes back to the tabs under
     * request code 10001.
     */
    public void buySubscription(String productId) {
        try {
            if (mService == null) {
                throw new IllegalStateException("billing service not connected");
            }
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productId, "subs", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Any non-zero response code, or a bundle without a pending intent, is treated as a
            // failure.
            if (buyIntentBundle.getInt("RESPONSE_CODE") != 0 || pendingIntent == null) {
                throw new IllegalStateException("response " + buyIntentBundle.getInt("RESPONSE_CODE"));
            }
            startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "Purchase unavailable: " + e.getMessage());
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("In App Purchase")
                    .setContentText("In-app purchase is not available right now.")
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests that this activity started for a tab (the purchase, the photo picker and its crop)
        // come back only here; those a tab started itself carry its index in the upper bits.
        if ((requestCode & 0xffff0000) == 0 && getSupportFragmentManager().getFragments() != null) {
            // Every attached fragment receives every result passed on here, so each tab has to
            // check the request code itself. Null entries in the fragment list are skipped.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}

/*
 * Wraps AccountUtils.getUserProfile so that its result is delivered through the loader callbacks.
 */
package id.telepon.android.profile;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import id.telepon.android.util.AccountUtils;

/**
 * Loads what the device knows of its owner, off the UI thread.
 */
public class UserProfileLoader extends AsyncTaskLoader<AccountUtils.UserProfile> {

    public UserProfileLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh contacts query every time the loader starts, keeping no earlier result.
        forceLoad();
    }

    @Override
    public AccountUtils.UserProfile loadInBackground() {
        return AccountUtils.getUserProfile(getContext());
    }
}

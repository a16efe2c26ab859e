/*
 * Stores blocked numbers as a string set in SharedPreferences, which are injected lazily on first
 * use. block adds a number, and isBlocked tests for an exact match.
 */
package id.telepon.android.blocker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

import roboguice.RoboGuice;

/**
 * The block list: the numbers whose calls are hung up instead of shown.
 */
public class CallBlockHelper {

    private static final String PREF_BLOCKED = "blocked_numbers";

    @Inject SharedPreferences sharedPreferences;

    private void inject(Context context) {
        // Injects only once; later calls reuse the same preferences.
        if (sharedPreferences == null) {
            RoboGuice.getInjector(context.getApplicationContext()).injectMembers(this);
        }
    }

    public void block(Context context, String number) {
        inject(context);
        // Copies the stored set first, because the set that getStringSet returns must not be
        // modified. Adding a duplicate leaves the set unchanged.
        Set<String> blocked = new HashSet<>(sharedPreferences.getStringSet(PREF_BLOCKED, new HashSet<String>()));
        blocked.add(number);
        sharedPreferences.edit().putStringSet(PREF_BLOCKED, blocked).commit();
    }

    public boolean isBlocked(Context context, String number) {
        inject(context);
        // A null number is never reported as blocked.
        return number != null && sharedPreferences.getStringSet(PREF_BLOCKED, new HashSet<String>()).contains(number);
    }
}

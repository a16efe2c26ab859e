/*
 * Supplies a pager with one new fragment per tab title. The tab count and titles come from the
 * given array. Position 1 picks between a full and a locked professional fragment from a boolean
 * in the given SharedPreferences.
 */
package id.telepon.android.profile;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {


    CharSequence Titles[];
    int NumbOfTabs;
    SharedPreferences preferences;

    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[],
                            SharedPreferences preferences) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mTitles.length;
        this.preferences = preferences;
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) // if the position is 0 we are returning the first tab
        {
            return new BasicProfileFragment();
        } else if (position == 1) {
            // A missing "subscription_professional" key counts as false, so the locked fragment is
            // shown.
            if (preferences.getBoolean("subscription_professional", false)) {
                return new ProfessionalProfileFragment();
            } else
                return new LockedProfessionalProfileFragment();
        } else if (position == 2) {
            return new BackgroundProfileFragment();
        }

        // Any position other than 0 to 2 falls back to the basic fragment; for example, a fourth
        // title makes position 3 show it again.
        return new BasicProfileFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}

/*
 * Supplies the pages of the profile view pager. The constructor keeps the profile and records once
 * whether it has a "professional" object. That flag chooses between a four-page layout (Expertise,
 * Education, About, Contact) and a two-page layout (About, Contact), and getItem, getCount and
 * getPageTitle all branch on it the same way. Every page fragment gets the whole profile as a JSON
 * string under "profile". Each page type is built once, kept in a field and reused.
 */
package id.telepon.android.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.gson.JsonObject;

import id.telepon.android.util.Log;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = ProfilePagerAdapter.class.getSimpleName();

    /**
     * Null means no profile has been loaded yet, and getItem then hands out placeholder fragments.
     */
    private JsonObject profile;
    /**
     * Set only in the constructor, so a profile that gains or loses "professional" needs a new
     * adapter before the page count or order changes.
     */
    private boolean hasProfessionalProfile = false;

    /**
     * One cached instance per page type. getItem creates each on first use and then only replaces
     * its arguments.
     */
    private ProfileContactFragmentView contactFragment;
    private ProfileAboutFragmentView aboutFragment;
    private ProfileEducationFragmentView educationFragment;
    private ProfileExpertiseFragmentView expertiseFragment;

    public ProfilePagerAdapter(FragmentManager fm, JsonObject profile) {
        super(fm);
        this.profile = profile;
        if (profile != null) {
            Log.d(TAG, "Receiving profile " + profile.get("fullName").getAsString());
            if (profile.has("professional")) {
                hasProfessionalProfile = true;
            }
        }
    }

    /**
     * Serializes the profile into a fresh bundle and picks the page fragment by position. Without
     * a profile it logs a warning and returns a new placeholder fragment instead.
     */
    @Override public Fragment getItem(int position) {
        if(profile == null) {
            Log.w(TAG, "Profile still empty");
            return RecyclerViewFragment.newInstance();
        } else {
            Bundle bundle = new Bundle();
            // A Bundle cannot hold a JsonObject, so the profile goes in as text and each fragment
            // parses it again in onViewCreated.
            bundle.putString("profile",profile.toString());

            if (hasProfessionalProfile) {
                // getCount is 4 in this branch, so positions are 0 to 3 and the modulo leaves them
                // unchanged. For example, position 1 gives the education page, and the default
                // case is not reached.
                switch (position % 4) {
                    case 0:
                        if(expertiseFragment == null){
                            expertiseFragment = ProfileExpertiseFragmentView.newInstance();
                        }
                        // Each call gives the cached fragment a new bundle, so it shows the
                        // profile this adapter holds now.
                        expertiseFragment.setArguments(bundle);
                        return expertiseFragment;
                    case 1:
                        if(educationFragment == null){
                            educationFragment = ProfileEducationFragmentView.newInstance();
                        }
                        educationFragment.setArguments(bundle);
                        return educationFragment;
                    case 2:
                        if(aboutFragment == null){
                            aboutFragment = ProfileAboutFragmentView.newInstance();
                        }
                        aboutFragment.setArguments(bundle);
                        return aboutFragment;
                    case 3:
                        if(contactFragment == null){
                            contactFragment = ProfileContactFragmentView.newInstance();
                        }
                        contactFragment.setArguments(bundle);
                        return contactFragment;
                    default:
                        return RecyclerViewFragment.newInstance();
                }
            } else {
                // Only two pages exist here: position 0 is About and 1 is Contact. Any other
                // position falls to the placeholder.
                switch (position % 4) {
                    case 0:
                        if(aboutFragment == null){
                            aboutFragment = ProfileAboutFragmentView.newInstance();
                        }
                        aboutFragment.setArguments(bundle);
                        return aboutFragment;
                    case 1:
                        if(contactFragment == null){
                            contactFragment = ProfileContactFragmentView.newInstance();
                        }
                        contactFragment.setArguments(bundle);
                        return contactFragment;
                    default:
                        return RecyclerViewFragment.newInstance();
                }
            }
        }
    }

    /**
     * This count has to match the cases handled in getItem and getPageTitle, or the pager would
     * ask for pages that are only placeholders.
     */
    @Override public int getCount() {
        return hasProfessionalProfile ? 4 : 2;
    }

    /**
     * The titles follow the same order as getItem. For example, position 2 gives "About" with a
     * professional profile and "" without one.
     */
    @Override public CharSequence getPageTitle(int position) {
        if (hasProfessionalProfile) {
            switch (position % 4) {
                case 0:
                    return "Expertise";
                case 1:
                    return "Education";
                case 2:
                    return "About";
                case 3:
                    return "Contact";
                default:
                    return "";
            }
        } else {
            switch (position % 4) {
                case 0:
                    return "About";
                case 1:
                    return "Contact";
                default:
                    return "";
            }
        }
    }
}

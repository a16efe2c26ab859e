/*
 * Builds its whole view in code as one ProgressBar, with no layout resource and no arguments.
 */
package id.telepon.android.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * The page shown while no profile is loaded: a progress indicator.
 */
public class RecyclerViewFragment extends Fragment {

    public static Fragment newInstance() {
        return new RecyclerViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ProgressBar progress = new ProgressBar(getActivity());
        // Indeterminate mode animates continuously with no progress value, since none is ever
        // reported.
        progress.setIndeterminate(true);
        return progress;
    }
}

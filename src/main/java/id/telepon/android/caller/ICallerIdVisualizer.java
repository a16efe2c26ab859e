package id.telepon.android.caller;

import android.app.Service;
import android.content.Context;

import id.telepon.android.CallerIDResult;

/**
 * Interface which includes implementation for visualizing caller ID
 */

public interface ICallerIdVisualizer {

    /**
     * Setup caller ID visualizer with initial achievable info results
     *
     * @param ctx     The context of application
     */
    public void init(final Service service, final Context ctx, final CallerIDResult info);

    /**
     * Preview the caller ID visualization.
     */
    public void preview(Context ctx, CallerIDResult info);

    /**
     * Update visualization with new information from API
     *
     * @param cares The caller information from API
     */
    public void updateInfo(final CallerIDResult cares);

    /**
     * De-init the caller ID visualizer (e.g. hide or close it)
     */
    public void deinit();

}

// Stand-in for the updatechecker library (not served by any registry). The real one asks the store
// for a newer version; no store can be had here, so a check never finds an update.
package com.rampo.updatechecker;

import android.app.Activity;

public class UpdateChecker {
    private static int noticeIcon;

    public UpdateChecker(Activity activity) {
    }

    /**
     * The icon is only stored here and nothing ever shows it, whereas the library puts it on the
     * notification it raises when the store has a newer version.
     */
    public static void setNoticeIcon(int icon) {
        noticeIcon = icon;
    }

    public static void start() {
    }
}

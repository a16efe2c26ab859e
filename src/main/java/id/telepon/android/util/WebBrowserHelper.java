/*
 * Hands a URL to the system chooser, so the user picks which app opens it each time.
 */
package id.telepon.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebBrowserHelper {

    /**
     * Opens the page in a browser the user chooses; a URL without a scheme gets http.
     */
    public static void openWeb(Context context, String title, String url) {
        // Only "://" anywhere in url counts as a scheme, and url must not be null.
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(Intent.createChooser(intent, title));
    }
}

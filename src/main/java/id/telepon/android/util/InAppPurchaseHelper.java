/*
 * Appends a price to the view's current text, for example " (1 coin)" or " (3 coins)"; each call
 * appends again.
 */
package id.telepon.android.util;

import android.app.Activity;
import android.widget.TextView;

/**
 * Marks an action that costs coins with its price.
 */
public class InAppPurchaseHelper {

    public static void showBadge(Activity activity, int coins, TextView view) {
        view.setText(view.getText() + " (" + coins + (coins == 1 ? " coin)" : " coins)"));
    }
}

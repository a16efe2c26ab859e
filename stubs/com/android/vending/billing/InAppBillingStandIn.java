// Stand-in for the store's billing service (Play Store billing can't be had here). It never sells:
// every purchase request is answered with "user canceled", so nothing is ever paid for.
package com.android.vending.billing;

import android.os.Bundle;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        // The bundle holds only this code and no BUY_INTENT entry.
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
        return bundle;
    }
}

// Stand-in for the Play Billing AIDL interface (an app ships it as .aidl): the binder interface that
// the store's billing service returns. Only the members the app calls are here.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder obj) {
            // Any other binder gives null here, where generated AIDL code would wrap it in a
            // proxy.
            return (obj instanceof IInAppBillingService) ? (IInAppBillingService) obj : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for Google Play's in-app billing interface (version 3). Google Play ships it as an AIDL
 * file that no registry serves, so this file declares only what BillingManager calls, for a binder
 * that lives in the app's own process (see stubs/host/.../BillingStandIn.java). It is compiled with
 * the app.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * This Stub has no onTransact, so calls arriving as binder transactions are not dispatched to
     * the methods, unlike an AIDL-generated Stub, which unmarshals them.
     */
    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only a binder of this process answers; there is no proxy for another process here.
         */
        public static IInAppBillingService asInterface(IBinder binder)
        {
            IInterface local = (binder != null) ? binder.queryLocalInterface(DESCRIPTOR) : null;
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}

package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing service, which these machines lack: only the members
 * GoogleProvider calls. Stub is the store itself. It answers unpaid: it owns nothing for the user
 * and refuses each purchase.
 */
public interface IInAppBillingService {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		static final int BILLING_UNAVAILABLE = 3;

		/**
		 * The store behind a bound binder; no store app answers the bind here, so the stand-in.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder instanceof IInAppBillingService)
				return (IInAppBillingService) binder;
			return new Stub();
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) throws RemoteException {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return bundle;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) throws RemoteException {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new java.util.ArrayList<String>());
			return bundle;
		}
	}
}

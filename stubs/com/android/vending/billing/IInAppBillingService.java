// Stand-in for the Google Play Store's in-app billing service interface (API version 3), in-process only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type);
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder binder) {
			// Casts, where generated AIDL code wraps a remote binder in a proxy.
			return (IInAppBillingService) binder;
		}
	}
}

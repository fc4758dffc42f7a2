/*
 * Drives Google Play in-app billing by binding the Play Store's billing service and calling it
 * over Binder. startSetup has to finish first, because every other operation goes through mService
 * and only onServiceConnected sets it. Inventory queries and consumes run on fresh threads and
 * hand their results back through mHandler. A purchase starts the buy screen and is finished by
 * handleActivityResult, so the activity must pass its results to it. flagStartAsync and
 * flagEndAsync share mAsyncOperation to refuse overlapping operations, and verifyPurchase checks
 * each purchase's signature before a Purchase built from service data reaches a listener.
 */
package com.syderio.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play in-app billing (API version 3) over the Play Store's bound billing service.
 * One asynchronous operation runs at a time; listeners are called on the main thread.
 */
public class IabHelper {
	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// The helper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	// Keys of the billing service's bundles and result intents
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so the runnables posted from the worker threads run the listeners
	 * on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect. An operation started
	 * then throws NullPointerException inside its try block and reports a failure result instead.
	 */
	private IInAppBillingService mService;
	private boolean mDebugLog = false;
	private String mAsyncOperation;
	/**
	 * Stays 0 until a purchase reaches the buy screen; handleActivityResult also needs
	 * mPurchaseListener, so a stray code 0 is not taken as a purchase.
	 */
	private int mRequestCode;
	/**
	 * Set only once the buy screen is started and cleared by handleActivityResult, so each
	 * launched purchase gets at most one listener call from there.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/** base64PublicKey: the app's public key for the Play Store's signatures (X.509, Base64). */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the Play Store's billing service and checks that it supports in-app billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Only response 0 counts as supported. Any other code is passed on as the result's
				// code, so the listener can tell which failure it was.
				int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				logDebug("Billing service connected, response " + response);
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 not supported."));
			}
		};
		// With no matching service the bind is not even tried. Either failure reports
		// BILLING_UNAVAILABLE at once, on the caller's thread; when binding succeeds, the listener
		// is called only from onServiceConnected.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Asks the Play Store for the items the user owns, keeping those whose signature is valid. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Flagged before the thread starts, so a second call throws at once instead of racing the
		// first.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				final Inventory inv = new Inventory();
				try {
					String continueToken = null;
					// Owned items come in pages. The first request sends a null token and each
					// later one sends the token the previous page returned; for example, a page
					// carrying token "t" leads to a second call with "t", and a page with no token
					// ends the loop.
					do {
						Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
						int response = owned.getInt(RESPONSE_CODE);
						// Breaking keeps any purchases already added from earlier pages, and the
						// listener still receives that partial inventory together with the error
						// result.
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory (querying owned items).");
							break;
						}
						ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
						for (int i = 0; i < data.size(); ++i) {
							// The two lists are parallel, so signature i belongs to purchase data
							// i. A purchase whose signature fails is logged and skipped, and the
							// query still reports success for the rest.
							if (verifyPurchase(data.get(i), signatures.get(i)))
								inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
							else
								Log.w("IabHelper", "Purchase signature verification failed. Not adding item.");
						}
						continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
					} while (!TextUtils.isEmpty(continueToken));
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				// Cleared before posting, so the listener may start its next operation straight
				// away without getting IabAsyncInProgressException.
				flagEndAsync();
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/** Starts the Play Store's buy screen for result; handleActivityResult finishes the purchase. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns with the operation still flagged. Only handleActivityResult with a
				// matching request code clears it, so other operations throw until then.
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
		}
		flagEndAsync();
		// On these failures the listener runs on the caller's thread before the method returns,
		// not through mHandler.
		listener.onIabPurchaseFinished(result, null);
	}

	/** Finishes a purchase from the buy screen's result; false when the result is not one of its purchases. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false tells the caller the result is not for this helper. With no pending
		// listener even a matching code is refused, so a repeated result is ignored.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the listener may launch another purchase without
		// this one being reported twice.
		mPurchaseListener = null;
		flagEndAsync();
		// Every non-success path keeps this result with code 1: a cancelled screen, null data, or
		// a non-zero RESPONSE_CODE extra. For example, RESULT_OK with RESPONSE_CODE 7 still ends
		// here, and a missing extra is read as 0.
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled or failed.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null
				&& data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				// Null data or a null signature also fails here, since verifyPurchase turns the
				// exception into false.
				if (verifyPurchase(purchaseData, dataSignature)) {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				}
			} catch (JSONException e) {
				// Reached only after verification has passed, when the signed JSON does not parse
				// or lacks productId or purchaseToken.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes a purchase at the Play Store, so that its item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku() + ": " + e);
				}
				flagEndAsync();
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** True when signature is a valid SHA1withRSA signature of signedData under the app's public key. */
	boolean verifyPurchase(String signedData, String signature) {
		// Any exception here, from a bad key, bad Base64, a null argument or an unknown algorithm,
		// is logged and turned into false, so callers never see one.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(mSignatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact bytes of the JSON string as received, encoded with
			// the platform's default charset.
			sig.update(signedData.getBytes());
			return sig.verify(java.util.Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			Log.e("IabHelper", "Signature verification failed: " + e);
			return false;
		}
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null)
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}

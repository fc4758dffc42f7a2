// Stand-in for the Google Play Store behind its billing service: it signs purchase data with its own RSA key pair
// and keeps the purchases owned until they are consumed. Nothing is paid unless a test's own call to pay does it;
// otherwise the buy screen answers cancelled.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syderio.billing.util.IabHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private static final KeyPair KEYS;
	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KEYS = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private final Context context;
	private final Map<String, String[]> owned = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
	public final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());
	public volatile int ownedQueries;

	public PlayStore(Context context) {
		this.context = context;
	}

	/** The public key, X.509 in Base64, that an app verifies this store's signatures with. */
	public static String publicKey() {
		return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
	}

	/** A test's own call: the player pays for sku; the purchase is owned, and the buy screen's result is returned. */
	public Intent pay(String sku, String developerPayload) throws Exception {
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KEYS.getPrivate());
		signer.update(json.getBytes());
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		owned.put(token, new String[] {json, signature});
		return new Intent().putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json).putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && IabHelper.ITEM_TYPE_INAPP.equals(type) ? IabHelper.BILLING_RESPONSE_RESULT_OK
				: IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = new Bundle();
		answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putParcelable(IabHelper.RESPONSE_BUY_INTENT,
				PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ownedQueries++;
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (owned) {
			for (String[] purchase : owned.values()) {
				data.add(purchase[0]);
				signatures.add(purchase[1]);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
		answer.putStringArrayList(IabHelper.RESPONSE_INAPP_SIGNATURE_LIST, signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String[] purchase = owned.remove(purchaseToken);
		if (purchase == null)
			return 8; // the item is not owned
		consumed.add(purchase[0]);
		return IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}

/*
 * Parses the purchase JSON once, in the constructor, and keeps both the raw JSON and its signature
 * next to the parsed fields.
 */
package com.syderio.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, parsed from the purchase data the Play Store signed. */
public class Purchase {
	private final String mSku;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// getString throws JSONException when productId or purchaseToken is missing, so such data
		// never becomes a Purchase. purchaseState and developerPayload use opt getters and fall
		// back to defaults instead.
		mSku = o.getString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
		// Kept as received because the signature covers these exact characters, not the parsed
		// fields.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}

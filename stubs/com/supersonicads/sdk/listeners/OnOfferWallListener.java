// Stand-in for the SupersonicAds SDK: how the offer wall reports back.
package com.supersonicads.sdk.listeners;

public interface OnOfferWallListener {
	void onOWGeneric(String s, String s1);
	void onOWShowSuccess();
	void onOWShowFail(String s);
	boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
	void onGetOWCreditsFailed(String s);
}

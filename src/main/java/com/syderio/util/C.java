/*
 * Only declares static native methods, so each body comes from a native library linked through
 * JNI. A call made before that library is loaded, or to a method the library does not export,
 * throws UnsatisfiedLinkError. Java passes strings across, plus an int for uploadAvatar, and gets
 * back a String or nothing.
 */
package com.syderio.util;

/** The JNI bridge into the game: each method is implemented by the game's native library, libgame.so. */
public class C {
	public static native String k();
	public static native String uid();
	public static native String getGooglePayUrl(String data, String sign);
	public static native String getGoogleRouletteUrl(String data, String sign);
	public static native String getAmazonPayUrl(String receiptId, String userId);
	public static native String getAmazonRouletteUrl(String receiptId, String userId);
	public static native void androidPaymentSuccess(String json);
	public static native void androidRoulettePurchaseSuccess(String json);
	public static native void unlockRoulette();
	public static native void androidPurchaseFailed();
	public static native void androidPaymentVerifyFailed();
	public static native void fbloginsuccess(String token);
	public static native void fbloginfailed();
	public static native void uploadAvatar(int type, String path);
}

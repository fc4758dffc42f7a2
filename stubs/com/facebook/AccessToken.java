// Stand-in for the Facebook SDK: the signed-in user's token, valid for an hour from sign-in.
package com.facebook;

public final class AccessToken {
	private static AccessToken current;
	private final String token;
	private final long expires = System.currentTimeMillis() + 3600 * 1000L;

	public AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken() { return current; }
	public static void setCurrentAccessToken(AccessToken accessToken) { current = accessToken; }
	public String getToken() { return token; }
	public boolean isExpired() { return System.currentTimeMillis() > expires; }
}

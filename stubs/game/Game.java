// Stand-in for the game's native library, libgame.so: a Robolectric shadow of the JNI bridge C (robolectric.properties
// names it). It records and logs each call into the game, holds the player, and gives the game server's URLs.
package game;

import android.util.Log;

import com.android.vending.billing.PlayStore;
import com.syderio.util.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(C.class)
public class Game {
	/** Each call into the game, as its name and argument. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static String player = "player-1";

	private static void call(String name, Object argument) {
		String call = argument == null ? name : name + " " + argument;
		Log.i("Game", call);
		calls.add(call);
	}

	@Implementation protected static String k() { return PlayStore.publicKey(); }
	@Implementation protected static String uid() { return player; }
	@Implementation protected static String getGooglePayUrl(String data, String sign) { return GameServer.url("google/pay", "data", data, "sign", sign); }
	@Implementation protected static String getGoogleRouletteUrl(String data, String sign) { return GameServer.url("google/roulette", "data", data, "sign", sign); }
	@Implementation protected static String getAmazonPayUrl(String receiptId, String userId) { return GameServer.url("amazon/pay", "receiptId", receiptId, "userId", userId); }
	@Implementation protected static String getAmazonRouletteUrl(String receiptId, String userId) { return GameServer.url("amazon/roulette", "receiptId", receiptId, "userId", userId); }
	@Implementation protected static void androidPaymentSuccess(String json) { call("androidPaymentSuccess", json); }
	@Implementation protected static void androidRoulettePurchaseSuccess(String json) { call("androidRoulettePurchaseSuccess", json); }
	@Implementation protected static void unlockRoulette() { call("unlockRoulette", null); }
	@Implementation protected static void androidPurchaseFailed() { call("androidPurchaseFailed", null); }
	@Implementation protected static void androidPaymentVerifyFailed() { call("androidPaymentVerifyFailed", null); }
	@Implementation protected static void fbloginsuccess(String token) { call("fbloginsuccess", token); }
	@Implementation protected static void fbloginfailed() { call("fbloginfailed", null); }
	@Implementation protected static void uploadAvatar(int type, String path) { call("uploadAvatar", type + " " + path); }
}

/*
 * Robolectric tests of the activity's Google Play path through IabHelper. Host.present binds a
 * PlayStore object as the billing service. start() builds the activity and waits for the first
 * inventory query, and buy() feeds the buy screen's result back with the request code the activity
 * used. Assertions count the calls the game received, lines in ShadowLog, and the purchases
 * PlayStore recorded as consumed, while GameServer.stop and start take the server down and up
 * between steps.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.syderio.billing.util.IabHelper;

import game.Game;
import game.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
	static final String COINS = "com.fennonor.bigwinslots.coins.000001";
	static final String ROULETTE = casinoV3.rouletteSkus[1];
	PlayStore store;
	casinoV3 activity;

	@Before
	public void present() throws Exception {
		store = Host.present();
	}

	void start() throws Exception {
		activity = Robolectric.buildActivity(casinoV3.class).setup().get();
		// While that query runs, IabHelper refuses any other operation, so waiting for its log
		// line keeps the purchases below from running into it.
		Host.await(() -> Host.logged("Initial inventory query finished") == 1);
	}

	/** The game asks to buy sku; the buy screen's result comes back to the activity: data, or cancelled when null. */
	void buy(String sku, Intent data) {
		if (sku.equals(ROULETTE))
			activity.buyRoulette(sku, Game.player);
		else
			activity.buyItem(sku, Game.player);
		// Read from the shadow rather than fixed, so it is the code passed to
		// startIntentSenderForResult, which handleActivityResult compares with mRequestCode.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		// A null data intent is sent back as RESULT_CANCELED, the path on which IabHelper reports
		// a cancelled purchase.
		shadowOf(activity).callOnActivityResult(requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	@Test
	public void buyCoinsIsVerifiedReportedAndConsumed() throws Exception {
		start();
		buy(COINS, store.pay(COINS, Game.player));
		Host.await(() -> Host.logged("End consumption flow.") == 1);
		assertEquals(1, Host.called("androidPaymentSuccess"));
		assertTrue(Game.calls.get(0).contains("\"sku\":\"" + COINS + "\""));
		assertEquals(1, store.consumed.size());
	}

	@Test
	public void buyRouletteIsReportedConsumedThenUnlocked() throws Exception {
		start();
		buy(ROULETTE, store.pay(ROULETTE, Game.player));
		Host.await(() -> Host.called("unlockRoulette") == 1);
		assertTrue(Game.calls.get(0).startsWith("androidRoulettePurchaseSuccess") && Game.calls.get(0).contains(ROULETTE));
		assertTrue(store.consumed.get(0).contains(ROULETTE));
	}

	@Test
	public void ownedPurchasesAreRestoredAtSetupOnBroadcastAndByRetry() throws Exception {
		// Paid before the activity starts, so only the startup inventory query can find and
		// consume this one.
		store.pay(COINS, Game.player);
		start();
		Host.await(() -> Host.logged("End consumption flow.") == 1);
		store.pay(ROULETTE, Game.player);
		// The second purchase is found after the PURCHASES_UPDATED broadcast and the third after
		// retryRoulettePayment; the two coins purchases give two success calls and three
		// consumptions in all.
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		Host.await(() -> Host.called("unlockRoulette") == 1);
		store.pay(COINS, Game.player);
		activity.retryRoulettePayment();
		Host.await(() -> Host.logged("End consumption flow.") == 3);
		assertEquals(2, Host.called("androidPaymentSuccess"));
		assertEquals(3, store.consumed.size());
	}

	@Test
	public void cancelledOrWronglySignedPurchasesFail() throws Exception {
		start();
		buy(COINS, null);
		// Coins purchase data paired with the roulette purchase's signature, so verification fails
		// and no GameServer line is logged.
		Intent forged = store.pay(COINS, Game.player)
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, store.pay(ROULETTE, Game.player).getStringExtra(IabHelper.RESPONSE_INAPP_SIGNATURE));
		buy(COINS, forged);
		assertEquals(2, Host.called("androidPurchaseFailed"));
		assertEquals(2, Game.calls.size());
		assertEquals(0, Host.logged("GameServer"));
	}

	@Test
	public void rouletteUnverifiedWhileServerIsDownIsCompletedByRetry() throws Exception {
		start();
		GameServer.stop();
		buy(ROULETTE, store.pay(ROULETTE, Game.player));
		Host.await(() -> Host.called("androidPaymentVerifyFailed") == 1);
		assertTrue(store.consumed.isEmpty());
		GameServer.start();
		activity.retryRoulettePayment();
		Host.await(() -> Host.called("unlockRoulette") == 1);
		assertEquals(1, store.consumed.size());
	}

	@Test
	public void orderAlreadyCreditedIsNotConsumedAgain() throws Exception {
		start();
		Intent data = store.pay(COINS, Game.player);
		// The order is marked credited before the buy, so the server answers credited instead of
		// crediting it again.
		GameServer.credited.add(new JSONObject(data.getStringExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA)).getString("orderId"));
		buy(COINS, data);
		Host.await(() -> Host.logged("\"credited\"") == 1);
		// The sleep and an extra idle give a late consume or success call time to appear before
		// the checks that none happened.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertTrue(store.consumed.isEmpty());
		assertEquals(0, Host.called("androidPaymentSuccess"));
	}
}

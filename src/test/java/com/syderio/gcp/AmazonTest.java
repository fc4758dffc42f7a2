/*
 * Robolectric tests of the activity's Amazon payment path. Each test resets the static
 * PurchasingService fields it drives and reads, switches casinoV3.PAY_TYPE to Amazon, builds the
 * activity, and buys through casinoV3.context after setting nextPurchase. Assertions read the
 * calls the game received in Game.calls, the fulfilment results recorded in PurchasingService, and
 * the pending payments the activity keeps in SharedPreferences. Host.await runs the main looper
 * until each expected effect shows up.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;

import game.Game;
import game.GameServer;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
	static final String ROULETTE = casinoV3.rouletteSkus[2];
	ActivityController<casinoV3> controller;

	@Before
	public void amazonBuild() throws Exception {
		Host.present();
		// These fields are static and outlive each test, so they are reset here. nextPurchase
		// starts as FAILED, and only buyPaid or a test's own assignment changes it.
		PurchasingService.nextPurchase = RequestStatus.FAILED;
		PurchasingService.fulfilments.clear();
		PurchasingService.receipts.clear();
		PurchasingService.updateRequests = PurchasingService.updatesSeen = 0;
		// Set before any test builds the activity; the field is static, so googleBuild restores
		// the Google setting after each test.
		casinoV3.PAY_TYPE = casinoV3.PAY_TYPE_AMAZON;
	}

	@After
	public void googleBuild() {
		casinoV3.PAY_TYPE = casinoV3.PAY_TYPE_GOOGLE;
	}

	/** Starts the activity and waits for the retry of pending payments on the first user-data answer. */
	void launch() throws Exception {
		controller = Robolectric.buildActivity(casinoV3.class).setup();
		Host.await(() -> Host.logged("retryPendingPays") == 1);
	}

	/** The game buys sku, paid. */
	void buyPaid(String sku) {
		PurchasingService.nextPurchase = RequestStatus.SUCCESSFUL;
		if (sku.equals(ROULETTE))
			casinoV3.context.buyRoulette(sku, Game.player);
		else
			casinoV3.context.buyItem(sku, Game.player);
	}

	JSONArray pendings() throws Exception {
		// Pending payments live in a preferences file named by PurchasingService.userId, under key
		// amazon_pays_neo, as JSON holding a pendings array. If nothing is stored yet, building
		// the JSONObject throws and the test errors.
		String pays = casinoV3.context.getSharedPreferences(PurchasingService.userId, Context.MODE_PRIVATE).getString("amazon_pays_neo", null);
		return new JSONObject(pays).getJSONArray("pendings");
	}

	@Test
	public void buyCoinsAndRouletteAreVerifiedReportedAndFulfilled() throws Exception {
		launch();
		buyPaid(GooglePlayTest.COINS);
		Host.await(() -> PurchasingService.fulfilments.size() == 1);
		buyPaid(ROULETTE);
		Host.await(() -> Host.called("unlockRoulette") == 1);
		assertEquals(1, Host.called("androidPaymentSuccess"));
		assertTrue(Game.calls.toString().contains("\"sku\":\"" + GooglePlayTest.COINS + "\""));
		assertEquals(1, Host.called("androidRoulettePurchaseSuccess"));
		assertEquals("[FULFILLED, FULFILLED]", PurchasingService.fulfilments.values().toString());
		assertEquals(0, pendings().length());
	}

	@Test
	public void unpaidAndOtherFailedPurchasesAreReportedFailed() throws Exception {
		launch();
		RequestStatus[] statuses = {RequestStatus.FAILED, RequestStatus.INVALID_SKU, RequestStatus.ALREADY_PURCHASED, RequestStatus.NOT_SUPPORTED};
		for (int i = 0; i < statuses.length; i++) {
			PurchasingService.nextPurchase = statuses[i];
			casinoV3.context.buyItem(GooglePlayTest.COINS, Game.player);
			// Failures add up across the loop: after the third status, ALREADY_PURCHASED, the wait
			// is for three androidPurchaseFailed calls.
			final int failures = i + 1;
			Host.await(() -> Host.called("androidPurchaseFailed") == failures);
		}
		assertEquals(4, Game.calls.size());
		// Only one of the four failed statuses leaves a fulfilment, and that fulfilment is
		// UNAVAILABLE.
		assertEquals("[UNAVAILABLE]", PurchasingService.fulfilments.values().toString());
	}

	@Test
	public void paymentsUnverifiedWhileServerIsDownStayPendingUntilRetried() throws Exception {
		launch();
		GameServer.stop();
		buyPaid(GooglePlayTest.COINS);
		// With the server down the paid purchase can't be verified, so it stays pending and
		// unfulfilled.
		Host.await(() -> Host.called("androidPaymentVerifyFailed") == 1);
		assertEquals(1, pendings().length());
		assertTrue(PurchasingService.fulfilments.isEmpty());
		GameServer.start();
		controller.pause().stop().start().resume();
		Host.await(() -> PurchasingService.fulfilments.size() == 1);
		assertEquals(0, pendings().length());

		GameServer.stop();
		buyPaid(ROULETTE);
		Host.await(() -> Host.called("androidPaymentVerifyFailed") == 2);
		assertEquals(1, pendings().length());
		GameServer.start();
		casinoV3.context.retryRoulettePayment();
		Host.await(() -> Host.called("unlockRoulette") == 1);
		assertEquals(0, pendings().length());
		assertEquals("[FULFILLED, FULFILLED]", PurchasingService.fulfilments.values().toString());
	}

	@Test
	public void purchaseUpdatesAreAskedForAgainWhileThereAreMore() throws Exception {
		// Both receipts are in place before launch, so the updates the activity asks for at start
		// return them. The wait needs exactly two update requests.
		PurchasingService.receipts.add(new Receipt("r1", ROULETTE, ProductType.CONSUMABLE, new Date()));
		PurchasingService.receipts.add(new Receipt("r2", ROULETTE, ProductType.CONSUMABLE, new Date()));
		launch();
		Host.await(() -> PurchasingService.updateRequests == 2);
		assertEquals(2, PurchasingService.updatesSeen);
	}
}

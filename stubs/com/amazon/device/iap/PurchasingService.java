// Stand-in for Amazon Appstore IAP's PurchasingService: answers each request on the main thread through the
// registered listener. A purchase answers FAILED (unpaid) unless a test's own call sets nextPurchase; fulfilments
// are recorded; purchase updates go through the paid receipts a page at a time.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PurchasingService {
	static final int UPDATES_PAGE = 1;
	/** The Appstore user signed in on the device. */
	public static String userId = "amzn-user-1";
	/** The answer to the next purchase: FAILED, as nothing is paid, unless a test sets it. */
	public static RequestStatus nextPurchase = RequestStatus.FAILED;
	public static final Map<String, FulfillmentResult> fulfilments = new ConcurrentHashMap<String, FulfillmentResult>();
	public static final List<Receipt> receipts = Collections.synchronizedList(new ArrayList<Receipt>());
	/** How many purchase update requests were answered, and how many receipts they went through. */
	public static int updateRequests, updatesSeen;
	private static PurchasingListener listener;

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static RequestId getUserData() {
		final RequestId id = new RequestId();
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onUserDataResponse(new UserDataResponse(id, RequestStatus.SUCCESSFUL, new UserData(userId)));
			}
		});
		return id;
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		final RequestId id = new RequestId();
		updateRequests++;
		if (reset)
			updatesSeen = 0;
		int from = updatesSeen;
		updatesSeen = Math.min(receipts.size(), from + UPDATES_PAGE);
		final List<Receipt> page = new ArrayList<Receipt>(receipts.subList(from, updatesSeen));
		final boolean hasMore = updatesSeen < receipts.size();
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, RequestStatus.SUCCESSFUL, new UserData(userId), page, hasMore));
			}
		});
		return id;
	}

	public static RequestId purchase(String sku) {
		final RequestId id = new RequestId();
		final RequestStatus status = nextPurchase;
		nextPurchase = RequestStatus.FAILED;
		final Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.CONSUMABLE, new Date());
		if (status == RequestStatus.SUCCESSFUL)
			receipts.add(receipt);
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseResponse(new PurchaseResponse(id, status, new UserData(userId), receipt));
			}
		});
		return id;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		fulfilments.put(receiptId, result);
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}

/*
 * Handles in-app purchase callbacks from the Amazon purchasing service for a casinoV3 activity and
 * checks each consumable purchase with a server before reporting fulfillment. PurchaseAsyncTask
 * takes a purchase response off the callback thread, and verify first stores the order as a
 * pending entry under "amazon_pays_neo" in per-user SharedPreferences. verify then calls
 * verifyRoulette or verifyPayment, depending on whether the SKU is in casinoV3.rouletteSkus. A
 * settled order is removed from that store by finishPay, while an unsettled one stays there for
 * retryPendingPays. retryPendingPays replays the stored entries once after the first successful
 * user data response and again whenever retryRoulettePayment is called.
 */
package com.amazon.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.syderio.gcp.casinoV3;
import com.syderio.util.C;
import com.syderio.util.CrashHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPayListener implements PurchasingListener {

    private static final String TAG = "Amazon-IAP";

    private casinoV3 activity;
    /**
     * Set on the first successful user data response, so the automatic replay of pending orders
     * runs at most once per listener instance; retryRoulettePayment ignores this flag.
     */
    private boolean retried = false;

    public AmazonPayListener(casinoV3 act) {
        activity = act;
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        Log.v(TAG, "onProductDataResponse recieved");
        Log.v(TAG, "ProductDataResponseStatus:" + response.getRequestStatus());
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId ("
                + response.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus()
                + ") userId ("
                + response.getUserData().getUserId() + ")");

        // On success, the next page of updates is requested with getPurchaseUpdates(false) while
        // hasMore is true, and each page arrives back through this same callback.
        switch (response.getRequestStatus()) {

            case SUCCESSFUL:
                for (final Receipt receipt : response.getReceipts()) {
                }
                // if response has more updates, request the next batch of results
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }

    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getRequestStatus());
        // Verification makes blocking HTTP requests, so the response is handed to an AsyncTask,
        // whose doInBackground runs on a worker thread.
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    /**
     * Calls call-back methods depending on whether or not user data was recieved.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {

        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + response);
        Log.v(TAG, "RequestId:" + response.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + response.getRequestStatus());
        // Handled on a worker thread because a successful response can trigger retryPendingPays
        // and its HTTP requests.
        new GetUserIdAsyncTask().execute(response);
    }

    /**
     * Each user id has its own preferences file, so pending orders are only visible while
     * activity.getCurrentUser() returns the id they were stored under.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        return casinoV3.context.getSharedPreferences(activity.getCurrentUser(), Context.MODE_PRIVATE);
    }

    /**
     * Reads the current user again on every call, so the editor targets whichever user is current
     * at that moment.
     */
    private Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * Applies a purchase response: it switches the current user, verifies and fulfills
     * consumables, and maps each failure status to a failure callback.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseResponse... purchaseResponse) {
            Log.d(TAG, "doInBackground");
            final PurchaseResponse purchaseResp = purchaseResponse[0];

            final String currentUserId = activity.getCurrentUser();
            final UserData userData = purchaseResp.getUserData();

            // Switching user first makes putPendingPay and finishPay, which run inside verify, use
            // the preferences file of the user who made this purchase.
            if (!userData.getUserId().equals(currentUserId)) {
                activity.setCurrentUser(userData.getUserId());
            }

            final Receipt receipt = purchaseResp.getReceipt();
            switch (purchaseResp.getRequestStatus()) {
                case SUCCESSFUL: {
                    switch (receipt.getProductType()) {
                        case CONSUMABLE:
                            // Fulfillment is reported only when verify returns true; otherwise the
                            // receipt stays unfulfilled and its pending entry remains for
                            // retryPendingPays.
                            if (verify(purchaseResp)) {
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                String sku = receipt.getSku();
                                // A SKU matching any entry of casinoV3.rouletteSkus also calls
                                // C.unlockRoulette, and the loop stops at the first match.
                                for (int i = 0; i < casinoV3.rouletteSkus.length; i++) {
                                    String skuI = casinoV3.rouletteSkus[i];
                                    if (sku.equals(skuI)) {
                                        C.unlockRoulette();
                                        break;
                                    }
                                }
                            }
                            break;

                        // Entitled and subscription purchases are neither verified nor fulfilled
                        // here; only their receipt is logged below.
                        case ENTITLED:
                            break;

                        case SUBSCRIPTION:
                            break;
                    }

                    Log.d(TAG, "printReceipt");
                    printReceipt(purchaseResp.getReceipt());
                }
                return true;

                case FAILED: {
                    C.androidPurchaseFailed();

                }
                return false;

                case INVALID_SKU:

                    Log.v(TAG, "INVALID_SKU");
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                    C.androidPurchaseFailed();
                    return false;

                // Reports the same failure callback as FAILED, but returns true.
                case ALREADY_PURCHASED:
                    C.androidPurchaseFailed();
                    return true;

                case NOT_SUPPORTED:
                    C.androidPurchaseFailed();
                    return false;

            }

            return false;
        }
    }
    
    /**
     * On success it stores the user id as current, and on the first success only it replays
     * pending orders on this same worker thread.
     */
    private class GetUserIdAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(UserDataResponse... params) {
            final UserDataResponse response = params[0];
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    String userId = response.getUserData().getUserId();
                    activity.setCurrentUser(userId);
                    if (!retried) {
                        retried = true;
                        retryPendingPays();
                    }
                    return true;

                case FAILED:
                case NOT_SUPPORTED:
                default:
                    Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
                    return false;
            }
        }
    }

    /**
     * Runs retryPendingPays on a new thread because it makes blocking HTTP requests; every pending
     * entry is replayed, roulette or not.
     */
    public void retryRoulettePayment() {
        (new Thread(new Runnable() {
                public void run() {
                    retryPendingPays();
                }
            })).start();
    }

    private void retryPendingPays() {
        Log.d(TAG, "retryPendingPays");
        final SharedPreferences sharedPrefs = getSharedPreferencesForCurrentUser();

        String pendingStr = sharedPrefs.getString("amazon_pays_neo", null);
        JSONObject pending;
        try {
            JSONArray pendings;
            // With nothing stored the array is empty and the loop does nothing.
            if (pendingStr == null) {
                pending = new JSONObject();
                pendings = new JSONArray();
            } else {
                pending = new JSONObject(pendingStr);
                pendings = pending.getJSONArray("pendings");
            }
            // Walks the array parsed at the start; finishPay, called by the verify methods,
            // rewrites the stored value but not this copy, so removing entries does not shift the
            // indices here.
            for (int i = 0; i < pendings.length(); i++) {
                JSONObject p = pendings.getJSONObject(i);
                String receiptId = p.getString("receiptId");
                String url = p.getString("url");
                String sku = p.getString("sku");
                Log.d(TAG, "retry url = " + url);
                boolean isRouletteOrder = false;
                for (int j = 0; j < casinoV3.rouletteSkus.length; j++) {
                    String skuI = casinoV3.rouletteSkus[j];
                    if (sku.equals(skuI)) {
                        isRouletteOrder = true;
                        break;
                    }
                }
                // The SKU picks which method parses the response; the stored url already points at
                // the matching endpoint, because verify built it using the same SKU check.
                if (isRouletteOrder) {
                    // 检查转盘
                    if (verifyRoulette(url)) {
                        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
                        C.unlockRoulette();
                        Log.d(TAG, "success");
                    } else {
                        Log.d(TAG, "failed");
                    }

                } else {

                    if (verifyPayment(url, sku)) {
                        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
                        Log.d(TAG, "success");
                    } else {
                        Log.d(TAG, "failed");
                    }
                }

            }


        } catch (JSONException e1) {
            // Reached when the stored JSON is malformed or an entry lacks receiptId, url or sku;
            // entries after the bad one are not replayed in this pass.
            CrashHandler.getInstance().logException(e1);
        }
    }


    /**
     * Sends a GET to the verification url and treats the order as settled when the body has status
     * "ok", or status "fail" with any msg except "500"; in both settled cases the pending entry is
     * removed and true is returned. For example, {"status":"fail","msg":"500"} falls through,
     * keeps the entry and returns false.
     */
    public boolean verifyRoulette(String url) {
        HttpGet request = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity());
                final JSONObject obj = new JSONObject(strResult);
                String status = obj.getString("status");
                if (status.equals("ok")) {
                    // The success callback is posted to the GL thread with the whole response
                    // object, and finishPay then runs on this thread without waiting for it.
                    casinoV3.context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "androidRoulettePurchaseSuccess");
                                C.androidRoulettePurchaseSuccess(obj.toString());
                            }
                        });

                    finishPay(url);
                    return true;
                } else if (status.equals("fail")) {
                    String msg = obj.getString("msg");
                    if (!"500".equals(msg)) {
                        finishPay(url);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().logException(e);
        }
        // Every unsettled outcome reaches this line: a non-200 status, an unknown status value,
        // msg "500", or an exception such as a missing key.
        C.androidPaymentVerifyFailed();
        return false;
    }


    /**
     * Stores the order as pending before the HTTP check, so a failed request leaves an entry for
     * retryPendingPays; each call appends a new entry, even for a receipt already stored.
     */
    public boolean verify(PurchaseResponse purchaseRes) {
        final Receipt receipt = purchaseRes.getReceipt();
        boolean verify = false;

        boolean isRouletteOrder = false;
        for (int i = 0; i < casinoV3.rouletteSkus.length; i++) {
            String sku = casinoV3.rouletteSkus[i];
            if (receipt.getSku().equals(sku)) {
                isRouletteOrder = true;
                break;
            }
        }

        final UserData userData = purchaseRes.getUserData();
        // Both urls are built from the receipt id and the purchasing user's id.
        if (isRouletteOrder) {
            // 转盘的订单使用不同的接口
            String url = C.getAmazonRouletteUrl(receipt.getReceiptId(), userData.getUserId());
            Log.d(TAG, "putPendingPay");
            putPendingPay(url, purchaseRes);

            verify = verifyRoulette(url);
        } else {
            String url = C.getAmazonPayUrl(receipt.getReceiptId(), userData.getUserId());
            Log.d(TAG, "putPendingPay");
            putPendingPay(url, purchaseRes);
            verify = verifyPayment(url, purchaseRes.getReceipt().getSku());
        }

        return verify;
    }

    /**
     * Uses the same settlement rules as verifyRoulette, but it adds the sku before posting the
     * result and reports the failure callback only when an exception is thrown; a non-200 status
     * or a "fail" with msg "500" returns false without it.
     */
    private boolean verifyPayment(final String url, String sku) {
        Log.d(TAG, "verifyPayment");
        HttpGet request = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity());
                final JSONObject obj = new JSONObject(strResult);
                String status = obj.getString("status");
                if (status.equals("ok")) {

                    // Adds the SKU to the response before it is passed on, so {"status":"ok"}
                    // becomes {"status":"ok","sku":...}.
                    obj.put("sku", sku);
                    final String result = obj.toString();
                    casinoV3.context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "before C.androidPaymentSuccess");
                                C.androidPaymentSuccess(result);
                                Log.d(TAG, "after C.androidPaymentSuccess");
                            }
                        });
                    finishPay(url);
                    return true;
                } else if (status.equals("fail")) {
                    String msg = obj.getString("msg");
                    if (!"500".equals(msg)) {
                        finishPay(url);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().logException(e);
            C.androidPaymentVerifyFailed();
        }
        return false;
    }

    /**
     * Appends a {url, receiptId, sku} entry to the pendings array and writes the whole object back
     * with a synchronous commit; urls already present are not checked, so duplicates can build up.
     */
    private void putPendingPay(String url, PurchaseResponse purchaseResponse) {
        try {
            SharedPreferences sharedPrefs = getSharedPreferencesForCurrentUser();

            JSONObject orders;
            String ordersStr = sharedPrefs.getString("amazon_pays_neo", null);
            JSONArray ordersArr;
            if (ordersStr == null) {
                orders = new JSONObject();
                ordersArr = new JSONArray();
            } else {
                orders = new JSONObject(ordersStr);
                // Throws JSONException if the stored object has no pendings array; the exception
                // is logged and the new order is not stored.
                ordersArr = orders.getJSONArray("pendings");
            }
            Receipt receipt = purchaseResponse.getReceipt();
            String receiptId = receipt.getReceiptId();
            String sku = receipt.getSku();

            JSONObject order = new JSONObject();
            order.put("url", url);
            order.put("receiptId", receiptId);
            order.put("sku", sku);
            ordersArr.put(order);
            orders.put("pendings", ordersArr);

            Editor edit = getSharedPreferencesEditor();
            edit.putString("amazon_pays_neo", orders.toString()).commit();

        } catch (JSONException e1) {
            CrashHandler.getInstance().logException(e1);
        }
    }

    /**
     * Removes every pending entry whose url equals the given one, so duplicates from repeated
     * verify calls are cleared together; an unknown url leaves the list unchanged, though it is
     * still written back.
     */
    private void finishPay(String url) {
        Log.d(TAG, "finishPay");
        SharedPreferences sharedPrefs = getSharedPreferencesForCurrentUser();

        JSONObject orders;
        String ordersStr = sharedPrefs.getString("amazon_pays_neo", null);
        JSONArray ordersArr;
        try {
            if (ordersStr == null) {
                // With nothing stored, an empty {"pendings":[]} is written back below.
                orders = new JSONObject();
                ordersArr = new JSONArray();
            } else {
                orders = new JSONObject(ordersStr);
                ordersArr = orders.getJSONArray("pendings");
            }


            List<JSONObject> l = new ArrayList<JSONObject>();

            for (int i = 0; i < ordersArr.length(); i++) {
                JSONObject o = ordersArr.getJSONObject(i);
                if (!url.equals(o.getString("url"))) {
                    // keep the whole pending entry so it can still be retried later
                    l.add(o);
                }
            }

            // Rebuilds the array from the kept entries, so surviving orders keep their url,
            // receiptId and sku for later retries.
            ordersArr = new JSONArray(l);
            orders.put("pendings", ordersArr);

            Log.d(TAG, "getSharedPreferencesEditor().putString");
            getSharedPreferencesEditor().putString("amazon_pays_neo", orders.toString()).commit();

        } catch (JSONException e1) {
            CrashHandler.getInstance().logException(e1);
        }
    }

    /**
     * Logs the data in the receipt.
     */
    private void printReceipt(final Receipt receipt) {
        Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s PurchaseDate: %s",
                                 receipt.getProductType(),
                                 receipt.getSku(),
                                 receipt.getPurchaseDate()));
    }

}

/*
 * Keeps at most one purchase per sku in a LinkedHashMap, so owned skus come back in the order
 * first added, and a later purchase of the same sku replaces the earlier one in place.
 */
package com.syderio.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The in-app items the user owns, by sku. */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}

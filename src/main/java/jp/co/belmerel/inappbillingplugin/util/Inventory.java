/*
 * Two maps keyed by sku, filled by IabHelper's queries through the package-private add methods and
 * read by callers; a second entry for the same sku replaces the first, and an unknown sku reads as
 * null.
 */
package jp.co.belmerel.inappbillingplugin.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details and owned purchases that a query found, by sku.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}

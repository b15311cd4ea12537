/*
 * Keeps the product JSON as given and parses it once for productId, which Inventory uses as its
 * key; a missing productId throws JSONException.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them.
 */
public class SkuDetails {
	private final String mJson;
	private final String mSku;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).getString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mJson;
	}
}

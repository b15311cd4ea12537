/*
 * Stand-in for Google Play's billing service, which can't be had here. It knows the products its
 * caller adds and owns nothing at first. Its purchase screen answers every purchase unpaid (user
 * cancelled) unless the caller said the next one is paid; a paid item is owned until consumed.
 * Purchase data is signed with a key made for this store.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingStore extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final KeyPair key;
	private final Map<String, String> details = new LinkedHashMap<String, String>();
	/** sku to {purchase data, signature, token} */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private boolean payNext;
	private String screenSku, screenPayload;
	private int orders;

	public StandInBillingStore(Context context) throws GeneralSecurityException {
		this.context = context;
		key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void addProduct(String sku, String price) throws JSONException {
		details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
	}

	/** The next purchase is paid. */
	public void payNextPurchase() {
		payNext = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Any type except inapp gets BILLING_UNAVAILABLE here, whereas Google Play can report subs
		// as supported.
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> list = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (details.containsKey(sku)) {
				list.add(details.get(sku));
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", list);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!details.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		screenSku = sku;
		screenPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** What the purchase screen of the last buy intent gives back when it closes. */
	public Intent purchaseScreenResult() throws JSONException, GeneralSecurityException {
		if (!payNext) {
			return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		payNext = false;
		String token = "token." + (++orders) + "." + screenSku;
		String data = new JSONObject().put("orderId", "order." + orders)
				.put("packageName", context.getPackageName()).put("productId", screenSku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", screenPayload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(data.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(screenSku, new String[] {data, signature, token});
		return new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// continuationToken is ignored and every owned item comes back in one answer with no
		// INAPP_CONTINUATION_TOKEN, unlike Google Play, which can split a long list across pages.
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			skus.add(item.getKey());
			data.add(item.getValue()[0]);
			signatures.add(item.getValue()[1]);
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			if (item.getValue()[2].equals(purchaseToken)) {
				owned.remove(item.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}

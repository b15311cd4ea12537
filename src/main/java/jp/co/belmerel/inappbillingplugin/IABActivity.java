/*
 * Runs one purchase flow in its own activity. On creation it reads the SKU and developer payload
 * from the launching intent and starts the shared helper's purchase flow. Results coming back to
 * the activity are handed to that same helper, which calls the purchase listener. The listener
 * reports the outcome to the Unity receiver object as a JSON string, caches a successful purchase
 * in the plugin, and closes the activity.
 */
package jp.co.belmerel.inappbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.belmerel.inappbillingplugin.util.IabHelper;
import jp.co.belmerel.inappbillingplugin.util.IabResult;
import jp.co.belmerel.inappbillingplugin.util.Purchase;

public class IABActivity extends Activity {
	String mDebugTag = "IABActivity";
	/**
	 * Request code for the purchase flow; onActivityResult lets the helper decide whether a
	 * returned result is its own.
	 */
	static final int RC_REQUEST = 10001;
	String sku;
	String developerPayload;

	static {
		IABActivityInitializer.initialize();
	}
	
	void logDebug(String strMessage) {
        if (InAppBillingPlugin.getEnableLogging()) {
            Log.d(mDebugTag, strMessage);
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The helper returns true when it consumed the result; otherwise the default Activity
		// handling runs.
		if (!InAppBillingPlugin.getHelper().handleActivityResult(requestCode,
				resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			logDebug("onActivityResult handled by IABUtil.");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		sku = intent.getStringExtra("sku");
		developerPayload = intent.getStringExtra("developerPayload");

		// Needs the shared helper created by InAppBillingPlugin.init; purchaseProduct starts this
		// activity only when that helper is non-null.
		InAppBillingPlugin.getHelper().launchPurchaseFlow(this, sku, RC_REQUEST,
				mPurchaseFinishedListener, developerPayload);
	}
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // Both branches finish the activity after notifying Unity, so each instance serves
            // exactly one purchase.
            if (result.isFailure()) {
            	String message = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
            	logDebug("call IABReceiver.purchaseFailed(" + message + ")");
                UnityPlayer.UnitySendMessage(InAppBillingPlugin.getReceiver(), "purchaseFailed", message);
                finish();
            	 return;
            }
            else {
            	
                logDebug("Purchase successful.");

                // Caching lets consumeProduct find this purchase by SKU later without another
                // inventory query.
                InAppBillingPlugin.addPurchaseCache(purchase);
                // Each double quote in the purchase JSON becomes backslash-quote so it fits inside
                // a string value, e.g. {"a":1} becomes {\"a\":1}.
                String ret = "{\"purchaseData\":\""
                		+ purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"")
                		+ "\",\"signature\":\""
                		+ purchase.getSignature()
                		+ "\"}";
				logDebug("call IABReceiver.purchaseSucceeded(" + ret + ")");
				UnityPlayer.UnitySendMessage(InAppBillingPlugin.getReceiver(), "purchaseSucceeded", ret);
				finish();
            	 return;
            }
        }
    };
}

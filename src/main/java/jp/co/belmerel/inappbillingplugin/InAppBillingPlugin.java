/*
 * Bridges Unity script calls to the in-app billing helper through a lazily created singleton whose
 * working state is mostly static: the helper, a cache of owned purchases, the logging flag and the
 * name of the Unity object that receives results. init must run first to create the helper and
 * start its setup; queryDetails, queryInventory, consumeProduct and purchaseProduct report failure
 * at once while the helper is null. Queries and consumes are posted to the UI thread of Unity's
 * current activity. Their listeners turn helper results into JSON strings and send them to the
 * receiver through UnitySendMessage. Purchases run in IABActivity, and purchases found by
 * inventory queries or purchase flows fill the cache that consumeProduct searches and that a
 * successful consume shrinks.
 */
package jp.co.belmerel.inappbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.belmerel.inappbillingplugin.util.IabHelper;
import jp.co.belmerel.inappbillingplugin.util.IabResult;
import jp.co.belmerel.inappbillingplugin.util.Inventory;
import jp.co.belmerel.inappbillingplugin.util.Purchase;
import jp.co.belmerel.inappbillingplugin.util.SkuDetails;

public class InAppBillingPlugin 
{
    private static InAppBillingPlugin _instance;
    /**
     * Synchronized, so concurrent first calls still share one object; the public constructor
     * resets the static helper and logging flag, so any other new instance clears them too.
     */
    public static synchronized InAppBillingPlugin getInstance()
    {
        if (_instance == null)
            _instance = new InAppBillingPlugin();
        return _instance;
    }
    
    String mDebugTag = "InAppBillingPlugin";
    public void logDebug(String strMessage) {
        if (InAppBillingPlugin.getEnableLogging()) {
            Log.d(mDebugTag, strMessage);
        }
    }

    // The helper object
    private static IabHelper helper;
    /**
     * Owned purchases known to this process; consumeProduct can only consume what is in here.
     */
    private static List<Purchase> cachedPurchases = new ArrayList<Purchase>();
    
    public static void addPurchaseCache(Purchase purchase) {
    	cachedPurchases.add(purchase);
    }
    
    /**
     * Matches by toString rather than by reference and removes at most the first match, so
     * identical copies added by repeated inventory queries stay listed; purchase must be non-null.
     */
    public static void removePurchaseCache(Purchase purchase) {
    	int iIndexToRemove = -1;
    	for (int i = 0; i < cachedPurchases.size(); i++) {
    		Purchase p = cachedPurchases.get(i);
    		if (p != null && p.toString().equals(purchase.toString())) {
    			iIndexToRemove = i;
    			break;
    		}
    	}
    	
    	if (iIndexToRemove >= 0) {
    		cachedPurchases.remove(iIndexToRemove);
    	}
    }
    
    private static boolean bLogging;
    /**
     * Every callback is sent to this object name, so setReceiver should run before init for the
     * setup result to reach the right object.
     */
    private static String strReceiver = "";

    public static IabHelper getHelper() {
		return helper;
	}
    
    public static String getReceiver() {
		return strReceiver;
	}

	public static void setReceiver(String aStrReceiver) {
		strReceiver = aStrReceiver;
	}
	
	public static boolean getEnableLogging() {
		return bLogging;
	}
	
	private String[] strCheckInventorys;
	private String[] strCheckDetails;
    
    public InAppBillingPlugin() {
    	helper = null;
    	bLogging = false;
	}

    public void init()
    {
		// The cache is replaced on every init, even when the helper already exists and setup is
		// skipped.
		cachedPurchases = new ArrayList<Purchase>();
    	if (helper == null) {
    		// Created only once; later init calls keep this helper until unbindService sets it
    		// back to null.
    		helper = new IabHelper(UnityPlayer.currentActivity,
    				"");
    		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    			public void onIabSetupFinished(IabResult result) {
    				logDebug("Setup finished.");
    				
    				logDebug("call " + strReceiver + ".billingSupported(" + (result.isSuccess() ? "true" : "false") + ")");
		            // The receiver gets the literal text true or false.
		            UnityPlayer.UnitySendMessage(strReceiver, "billingSupported", (result.isSuccess() ? "true" : "false"));
    				
    			}
    		});
    	}
    }
    
    public void queryDetails(String[] strCheck)
    {
		if (helper == null) {
    		logDebug("call " + strReceiver + ".queryDetailsFailed()");
            UnityPlayer.UnitySendMessage(strReceiver, "queryDetailsFailed", "");
            return;
    	}
		
		// Stored because the details listener walks this array, not the inventory, to choose what
		// to report; a second call before the first finishes overwrites it.
		strCheckDetails = strCheck;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	helper.queryDetailsAsync(new ArrayList<String>(
			    	      Arrays.asList(strCheck)),
			    	    mGotDetailsListener);
		    }
		});
    }
    
    public void queryInventory(String[] strCheck)
    {
		if (helper == null) {
    		logDebug("call " + strReceiver + ".queryInventoryFailed()");
            UnityPlayer.UnitySendMessage(strReceiver, "queryInventoryFailed", "");
            return;
    	}
		
		strCheckInventorys = strCheck;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	// No SKU list goes to the helper; the listener filters the owned purchases against
		    	// strCheckInventorys.
		    	helper.queryInventoryAsync(mGotInventoryListener);
		    }
		});
    }

    public void consumeProduct(String strSku)
    {
    	if (helper == null) {
    		logDebug("call " + strReceiver + ".consumePurchaseFailed()");
            UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", "");
            return;
    	}
    	
    	// Linear search takes the first cached purchase with this SKU; with nothing cached since
    	// init, the receiver gets consumePurchaseFailed with an empty message.
    	Purchase purchaseToConsume = null;
    	for (int i = 0; i < cachedPurchases.size(); i++) {
    		Purchase p = cachedPurchases.get(i);
    		if (p != null && p.getSku().equals(strSku)) {
    			purchaseToConsume = p;
    			break;
    		}
    	}
    	if (purchaseToConsume == null) {
    		logDebug("call " + strReceiver + ".consumePurchaseFailed()");
            UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", "");
            return;
    	}
    	
    	// Final copy so the anonymous Runnable can capture it.
    	final Purchase tmpPurchase = purchaseToConsume;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	helper.consumeAsync(tmpPurchase, mConsumeFinishedListener);
		    }
		});
		
		
    }
    
    public void purchaseProduct(String sku, String payload)
    {
    	if (helper == null) {
    		logDebug("call " + strReceiver + ".purchaseFailed()");
            UnityPlayer.UnitySendMessage(strReceiver, "purchaseFailed", "");
            return;
    	}
    	
    	// This only starts IABActivity; the purchase result reaches the receiver from that
    	// activity's listener.
    	final Activity activity = UnityPlayer.currentActivity;
    	Intent i = new Intent(activity, IABActivity.class);
        i.putExtra("sku", sku);
        i.putExtra("developerPayload", payload);
        activity.startActivity(i);
    }
    
    public void unbindService()
    {
    	// After this the helper is null, so later calls report failure until init runs again.
    	if (helper != null)
    		helper.dispose();
    	helper = null;
    }

	public void enableLogging(boolean bEnable)
    {
    	// Kept in a static field so IABActivity can read it too; the helper is updated only if it
    	// exists, and a helper created later does not get this setting here.
    	bLogging = bEnable;
    	if (helper != null)
    		helper.enableDebugLogging(bEnable);
    }
    
    static final int RC_REQUEST = 10001; // request code for the purchase dialog
        
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug("Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	// Failure payload has the form {"response":R,"message":"M"}, with R the helper's
            	// response code and M its message text.
            	String message = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
            	logDebug("call " + strReceiver + ".queryInventoryFailed(" + message + ")");
                UnityPlayer.UnitySendMessage(strReceiver, "queryInventoryFailed", message);
                return;
            }

            logDebug("Query inventory was successful.");
			String listRet = "[";
			int count = 0;
			// Only requested SKUs are reported, and each owned one is also added to the cache.
			// With A and B owned the result is [{A},{B}]; with none owned it is [].
			for (int i = 0; i < strCheckInventorys.length; i++) {
	            Purchase purchase = inventory.getPurchase(strCheckInventorys[i]);
	            if (purchase != null) {
	    		    cachedPurchases.add(purchase);
		            String ret = "{\"purchaseData\":\"" 
		            		+ purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"")
		            		+ "\",\"signature\":\""
		            		+ purchase.getSignature()
		            		+ "\"}";
		            count++;
		            // A comma goes before every entry after the first, so the array has no leading
		            // or trailing comma.
		            if (count > 1) {
		            	listRet += "," + ret;
		            } else {
		            	listRet += ret;
		            }
		        }
	        }
			listRet += "]";
			logDebug("call " + strReceiver + ".queryInventorySucceeded(" + listRet + ")");
	        UnityPlayer.UnitySendMessage(strReceiver, "queryInventorySucceeded", listRet);
        }
    };
    
    // Listener that's called when we finish querying the item details
    IabHelper.QueryDetailsFinishedListener mGotDetailsListener = new IabHelper.QueryDetailsFinishedListener() {
        public void onQueryDetailsFinished(IabResult result, Inventory inventory) {
            logDebug("Query details finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	String message = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
            	logDebug("call " + strReceiver + ".queryDetailsFailed(" + message + ")");
                UnityPlayer.UnitySendMessage(strReceiver, "queryDetailsFailed", message);
                return;
            }

            logDebug("Query details was successful.");
			String listRet = "[";
			int count = 0;
			// Requested SKUs with no details in the inventory are skipped, so the array may be
			// shorter than strCheckDetails or empty.
			for (int i = 0; i < strCheckDetails.length; i++) {
	            SkuDetails details = inventory.getSkuDetails(strCheckDetails[i]);
	            if (details != null) {
		            String ret = "{\"details\":\"" 
		            		+ details.getOriginalJson().replaceAll("\\\"", "\\\\\"")
		            		+ "\"}";
		            count++;
		            if (count > 1) {
		            	listRet += "," + ret;
		            } else {
		            	listRet += ret;
		            }
		        }
	        }
			listRet += "]";
			logDebug("call " + strReceiver + ".queryDetailsSucceeded(" + listRet + ")");
	        UnityPlayer.UnitySendMessage(strReceiver, "queryDetailsSucceeded", listRet);
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                // Drops the consumed purchase so a repeated consumeProduct for this SKU does not
                // pick it again.
                removePurchaseCache(purchase);
                String ret = "{\"purchaseData\":\"" 
                		+ purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"")
                		+ "\",\"signature\":\""
                		+ purchase.getSignature()
                		+ "\"}";
                logDebug("call " + strReceiver + ".consumePurchaseSucceeded(" + ret + ")");
                UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseSucceeded", ret);
            }
            else {
            	String message = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
            	logDebug("call " + strReceiver + ".consumePurchaseFailed(" + message + ")");
                UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", message);
            }
        }
    };
}

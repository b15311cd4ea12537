/*
 * Wraps the bound billing service: startSetup binds and reports through its listener whether
 * billing is supported, and until that bind connects every other call fails with
 * BILLING_UNAVAILABLE because service() finds no binder. Details, inventory and consume queries
 * each wrap their service call in an Operation, and runAsync runs it on a new thread, turns its
 * exceptions into IabResult codes and posts finish back through a Handler. A purchase takes two
 * steps: launchPurchaseFlow stores the request code and listener, and handleActivityResult takes
 * them back once when the purchase screen returns. dispose unbinds and drops the binder and any
 * waiting purchase listener.
 */
package jp.co.belmerel.inappbillingplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's billing service (API version 3, in-app products). The Async calls do the
 * service call on a worker thread and call their listener on the thread that started them.
 * Purchase data and signatures are handed to the caller unverified.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes are this class's own, kept apart from the service's response codes, which
	 * are zero or above.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Passed as the API version to every service call, so setup's isBillingSupported check must
	 * accept it for anything else to work.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryDetailsFinishedListener {
		void onQueryDetailsFinished(IabResult result, Inventory inventory);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** A service call, run on a worker thread, and what is done with its result on the caller's. */
	private abstract static class Operation {
		/**
		 * Runs on the worker thread and returns the inventory for finish, or null where there is
		 * none; any exception it throws becomes the result code instead.
		 */
		abstract Inventory run() throws RemoteException, JSONException, IabException;

		abstract void finish(IabResult result, Inventory inventory);
	}

	/**
	 * Carries a ready IabResult out of nested calls, so runAsync and launchPurchaseFlow can hand
	 * it to the listener unchanged.
	 */
	private static class IabException extends Exception {
		final IabResult result;

		IabException(int response, String message) {
			result = new IabResult(response, message);
		}
	}

	private final Context mContext;
	private boolean mDebugLog = false;
	/**
	 * Set only by onServiceConnected and cleared on disconnect or dispose; every service call
	 * reads it through service().
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The request code of the purchase in flight, matched in handleActivityResult; a non-null
	 * mPurchaseListener means a purchase is waiting.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Binding and unbinding both go through the application context, so they use the same
		// context whatever object was passed in.
		mContext = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d("IabHelper", message);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				// Starts at BILLING_UNAVAILABLE so that a null binder reports this code without
				// the service being called.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing supported: " + response);
				// Android delivers this callback on the main thread; any code other than 0,
				// including -1001 from a remote exception, means setup failed.
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Billing v3 is not available."));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false no connection callback will come, so the listener hears
		// of the failure here, and clearing mServiceConn keeps dispose from unbinding.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Null after a failed bind or an earlier dispose, so calling dispose twice unbinds only
		// once.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryDetailsAsync(final List<String> skus, final QueryDetailsFinishedListener listener) {
		runAsync(new Operation() {
			Inventory run() throws RemoteException, JSONException, IabException {
				Bundle query = new Bundle();
				// Copied into an ArrayList because putStringArrayList takes that type.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				// A failed code throws IabException, so DETAILS_LIST is read only after a success.
				checkResponse(details.getInt(RESPONSE_CODE), "Error querying details");
				Inventory inventory = new Inventory();
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inventory.addSkuDetails(new SkuDetails(json));
				}
				return inventory;
			}

			void finish(IabResult result, Inventory inventory) {
				listener.onQueryDetailsFinished(result, inventory);
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		runAsync(new Operation() {
			Inventory run() throws RemoteException, JSONException, IabException {
				Inventory inventory = new Inventory();
				String continueToken = null;
				// The service returns owned purchases in pages: each page's continuation token is
				// passed back until a page comes without one, and every page goes into the same
				// Inventory.
				do {
					Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
					checkResponse(owned.getInt(RESPONSE_CODE), "Error refreshing inventory");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The data and signature lists are parallel: entry i of one belongs to entry i
					// of the other.
					for (int i = 0; i < data.size(); i++) {
						inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
					}
					continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
				} while (continueToken != null);
				return inventory;
			}

			void finish(IabResult result, Inventory inventory) {
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync(new Operation() {
			Inventory run() throws RemoteException, IabException {
				// Consumption is keyed by the purchase token, not the sku; the sku appears only in
				// the error message.
				int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				checkResponse(response, "Error consuming sku " + purchase.getSku());
				// There is no inventory here, so finish passes the purchase itself back to the
				// listener.
				return null;
			}

			void finish(IabResult result, Inventory inventory) {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntent = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			checkResponse(buyIntent.getInt(RESPONSE_CODE), "Unable to buy item");
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			// Stored only once the buy intent has been obtained, so a failed request leaves any
			// earlier waiting purchase as it was.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The screen's result reaches this helper only when the activity passes it on to
			// handleActivityResult with this request code.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IabException e) {
			listener.onIabPurchaseFinished(e.result, null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		} catch (IntentSender.SendIntentException e) {
			// Only this failure clears the stored listener, because the purchase screen never
			// started.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/** Hands the purchase screen's result to the purchase listener; false if it is not ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback so each purchase is reported once; a later result with the
		// same code returns false.
		mPurchaseListener = null;
		// Missing data counts as a cancel, and data without a RESPONSE_CODE extra counts as OK.
		// Example: RESULT_CANCELED with data that lacks the extra gives 0 here, and the next check
		// turns it into 1.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * Every service call goes through here, so a call made before setup connects or after dispose
	 * fails with BILLING_UNAVAILABLE instead of dereferencing null.
	 */
	private IInAppBillingService service() throws IabException {
		if (mService == null) {
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
		}
		return mService;
	}

	private static void checkResponse(int response, String message) throws IabException {
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, message);
		}
	}

	private void runAsync(final Operation operation) {
		// Created on the calling thread, so it binds to that thread's Looper: runAsync must be
		// called from a thread that has one, and finish runs on that thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				// Stays Success unless the operation throws.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				Inventory inventory = null;
				try {
					inventory = operation.run();
				} catch (IabException e) {
					result = e.result;
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while talking to the billing service.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response.");
				}
				logDebug("Async operation finished: " + result);
				final IabResult done = result;
				final Inventory found = inventory;
				// finish is posted rather than called, so listeners run on the caller's thread and
				// not on the worker.
				handler.post(new Runnable() {
					public void run() {
						operation.finish(done, found);
					}
				});
			}
		}).start();
	}
}

/*
 * Checks InAppBillingPlugin against StandInBillingStore under Robolectric, judging every step only
 * by the strings the plugin sends to the receiver, which UnityPlayer.messages collects. Before
 * each test a PluginActivity is set up, a new store offers gem and coin, and the message list is
 * cleared. stop() unbinds the plugin after each test. init() binds the store in place of Google
 * Play's billing service and waits for billingSupported. buy() plays out a purchase: the plugin
 * starts IABActivity, the test builds it, and the test hands it the store's screen result.
 */
package jp.co.belmerel.inappbillingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;
import com.belmerel.UGC.PluginActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The plugin comes from getInstance rather than a constructor, so stop() unbinds it after
	 * every test and the next init() binds afresh.
	 */
	private final InAppBillingPlugin plugin = InAppBillingPlugin.getInstance();
	private PluginActivity game;
	private StandInBillingStore store;
	/**
	 * Index of the first message no test step has checked yet; next() advances it by one, and
	 * callsBeforeInitAndAfterUnbindFail advances it by four.
	 */
	private int read;

	@Before
	public void startGame() throws Exception {
		game = Robolectric.buildActivity(PluginActivity.class).setup().get();
		store = new StandInBillingStore(app);
		store.addProduct("gem", "$1");
		store.addProduct("coin", "$2");
		InAppBillingPlugin.setReceiver("IABReceiver");
		plugin.enableLogging(true);
		// The list is static and outlives each test instance, so it is cleared here to keep read
		// and the list aligned at zero.
		UnityPlayer.messages.clear();
	}

	@After
	public void stop() {
		plugin.unbindService();
	}

	private void init() throws InterruptedException {
		// Only with this mapping does the plugin's bind reach the store; without it init() reports
		// billingSupported false, as setupWithoutBillingServiceSaysUnsupported expects.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		plugin.init();
		assertEquals("IABReceiver.billingSupported: true", next());
	}

	/** The next message the game gets, once the billing work that sends it has finished. */
	private String next() throws InterruptedException {
		// Waits at most 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so
		// posted callbacks run; if nothing arrives, get(read) throws and the test fails.
		for (int i = 0; i < 500 && UnityPlayer.messages.size() == read; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return UnityPlayer.messages.get(read++);
	}

	/** Buys sku through IABActivity, the purchase screen answering as the store says. */
	private String buy(String sku, boolean paid) throws Exception {
		// This must come before purchaseScreenResult runs; otherwise the store answers
		// USER_CANCELED.
		if (paid) {
			store.payNextPurchase();
		}
		plugin.purchaseProduct(sku, "payload");
		Intent start = shadowOf(game).getNextStartedActivity();
		assertEquals(IABActivity.class.getName(), start.getComponent().getClassName());
		IABActivity activity = Robolectric.buildActivity(IABActivity.class, start).setup().get();
		// The screen is always answered with RESULT_OK, so only the RESPONSE_CODE extra in the
		// store's result decides whether the purchase succeeds.
		Intent screen = shadowOf(app).getNextStartedActivity();
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, store.purchaseScreenResult());
		assertTrue(activity.isFinishing());
		return next();
	}

	@Test
	public void setupWithoutBillingServiceSaysUnsupported() throws Exception {
		plugin.init();
		assertEquals("IABReceiver.billingSupported: false", next());
	}

	@Test
	public void queryDetailsListsKnownProducts() throws Exception {
		init();
		plugin.queryDetails(new String[] {"gem", "unknown", "coin"});
		String details = next();
		// Details come back in request order, each wrapped as {"details":"..."}; unknown is
		// dropped because the store's getSkuDetails skips skus it was never given.
		assertTrue(details, details.matches("IABReceiver.queryDetailsSucceeded: \\[\\{\"details\":\".*gem.*\"\\},\\{\"details\":\".*coin.*\"\\}\\]"));
		assertFalse(details.contains("unknown"));
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		init();
		// Response 1 is the store's USER_CANCELED answer for an unpaid purchase screen.
		assertTrue(buy("gem", false).startsWith("IABReceiver.purchaseFailed: {\"response\":1,\"message\":"));
	}

	@Test
	public void paidPurchaseIsListedAsOwned() throws Exception {
		init();
		String bought = buy("gem", true);
		assertTrue(bought, bought.matches("IABReceiver.purchaseSucceeded: \\{\"purchaseData\":\".*gem.*\",\"signature\":\".+\"\\}"));
		plugin.queryInventory(new String[] {"gem", "coin"});
		// The inventory message must carry the same purchase as a one-element array, e.g.
		// "purchaseSucceeded: {...}" becomes "queryInventorySucceeded: [{...}]".
		assertEquals(bought.replace("purchaseSucceeded", "queryInventorySucceeded").replace(": {", ": [{") + "]", next());
	}

	@Test
	public void consumeUsesUpTheCachedPurchase() throws Exception {
		init();
		String bought = buy("gem", true);
		plugin.consumeProduct("gem");
		assertEquals(bought.replace("purchaseSucceeded", "consumePurchaseSucceeded"), next());
		plugin.queryInventory(new String[] {"gem"});
		assertEquals("IABReceiver.queryInventorySucceeded: []", next());
		// The second consume fails with an empty message because the first consume already used up
		// the owned purchase.
		plugin.consumeProduct("gem");
		assertEquals("IABReceiver.consumePurchaseFailed: ", next());
	}

	@Test
	public void callsBeforeInitAndAfterUnbindFail() throws Exception {
		// Round 0 runs before any init, round 1 after init and unbindService; both must give the
		// same four failures.
		for (int round = 0; round < 2; round++) {
			plugin.queryDetails(new String[] {"gem"});
			plugin.queryInventory(new String[] {"gem"});
			plugin.purchaseProduct("gem", "");
			plugin.consumeProduct("gem");
			// subList does not wait, so all four failures must already have been sent by the time
			// the calls return.
			assertEquals(Arrays.asList("IABReceiver.queryDetailsFailed: ", "IABReceiver.queryInventoryFailed: ",
					"IABReceiver.purchaseFailed: ", "IABReceiver.consumePurchaseFailed: "), UnityPlayer.messages.subList(read, read + 4));
			// Moves read past the four failures so that next() inside init() reads
			// billingSupported.
			read += 4;
			init();
			plugin.unbindService();
		}
	}
}

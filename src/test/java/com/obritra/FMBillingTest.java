/*
 * Drives the activity's billing object against PlayStore and checks what reaches the engine
 * through Engine.named. Before each test the store's products and held purchases are reset, two
 * products are registered, their ids are handed to billing, and the detail request is run to
 * completion on the main looper. Each test then starts a purchase, acknowledgement, resume or
 * restore and idles the looper again. It then compares the latest originOnPurchaseResult arguments
 * and the purchases the store still holds.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.obritra.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** In-app purchases: FMBilling as the engine drives it, on the Play Billing stand-in (PlayStore). */
@RunWith(RobolectricTestRunner.class)
public class FMBillingTest
{
	private ActivityController<OriginNativeActivityHandheld> controller;
	private FMBilling billing;

	@Before
	public void startWithTwoProducts()
	{
		// PlayStore keeps its products and purchases in static state, so it is reset before
		// products are added; otherwise an earlier test's purchases would still be held.
		PlayStore.reset();
		PlayStore.addProduct("gold", "Gold (Apocalypse)", "100 gold", "$0.99", 990000L, "USD");
		PlayStore.addProduct("full", "Full game (Apocalypse)", "All levels", "$5.00", 5000000L, "USD");
		Engine.clear();
		// Engine is cleared first so the recorded calls start with this activity's startup and the
		// product request below.
		controller = Robolectric.buildActivity(OriginNativeActivityHandheld.class).setup();
		// The static billing field is filled while the activity sets up, so it can only be read
		// after setup() has run.
		billing = OriginNativeActivity.billing;
		// The second array pairs with the first by index ("1" for gold, "0" for full) and 2 is
		// their count. The tests show the effect: acknowledging gold removes it from the store,
		// while acknowledging full keeps it held and marks it acknowledged.
		billing.setProductIds(new String[] {"gold", "full"}, new String[] {"1", "0"}, 2);
		// The store answers on the main looper, so the products reach the engine only after
		// idle().
		billing.requestProductsExecute();
		idle();
	}

	@Test
	public void productsReachTheEngineWithTheirPriceText()
	{
		List<Engine.Call> products = Engine.named("originAddAvailableProduct");
		assertEquals(2, products.size());
		// The price text and number come from the micros: 990000 / 1000000 = 0.99, giving "0.99
		// USD" and 0.99. The title arrives with its parenthesised part cut off, leaving a trailing
		// space.
		assertArrayEquals(new Object[] {"gold", "Gold ", "100 gold", "$0.99", "0.99 USD", 0.99}, products.get(0).args);
		assertArrayEquals(new Object[] {"full", "Full game ", "All levels", "$5.00", "5.00 USD", 5.0}, products.get(1).args);
	}

	@Test
	public void unpaidPurchaseIsCancelled()
	{
		billing.makePurchase("gold", false);
		idle();

		// No completion was armed, so the flow ends with code 2, empty strings and nothing held by
		// the store.
		assertArrayEquals(new Object[] {2, "", "", "", false, false}, lastResult());
		assertTrue(PlayStore.heldPurchases().isEmpty());
	}

	@Test
	public void completedPurchaseIsReportedThenConsumedOrAcknowledged()
	{
		// Arms the store so that the next purchase flow succeeds and carries this token.
		PlayStore.completeNextPurchase("tok-gold");
		billing.makePurchase("gold", false);
		idle();
		assertArrayEquals(new Object[] {1, "gold", "no error", "tok-gold", false, false}, lastResult());
		assertEquals("[gold tok-gold false]", held());

		// Gold was registered with "1", and acknowledging it makes the store drop the purchase, so
		// nothing is held afterwards.
		billing.acknowledgePurchase("tok-gold", "gold", 1);
		idle();
		assertEquals("[]", held());

		PlayStore.completeNextPurchase("tok-full");
		billing.makePurchase("full", false);
		idle();
		billing.acknowledgePurchase("tok-full", "full", 1);
		idle();
		assertArrayEquals(new Object[] {1, "full", "no error", "tok-full", false, false}, lastResult());
		// Full, registered with "0", stays held but is now marked acknowledged.
		assertEquals("[full tok-full true]", held());
	}

	@Test
	public void purchaseOfAnOwnedProductIsAnError()
	{
		PlayStore.holdPurchase("full", "tok-owned", true);
		billing.makePurchase("full", false);
		idle();

		// The error text embeds the numeric response code, so it is built from the same constant
		// the store answers with.
		assertArrayEquals(new Object[] {0, "", "error: " + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "", false, false}, lastResult());
	}

	@Test
	public void unhandledPurchaseIsReportedOnResumeAndAcknowledged()
	{
		PlayStore.holdPurchase("full", "tok-pending", false);
		// Pausing and resuming makes billing look at held purchases. The unacknowledged one is
		// reported with the fifth argument true and is then acknowledged.
		controller.pause().resume();
		idle();

		assertArrayEquals(new Object[] {1, "full", "unhandled iap detected from onResume", "tok-pending", true, false}, lastResult());
		assertEquals("[full tok-pending true]", held());

		int reported = Engine.named("originOnPurchaseResult").size();
		// A second resume finds the purchase acknowledged and must not report it again, so the
		// result count stays the same.
		controller.pause().resume();
		idle();
		assertEquals(reported, Engine.named("originOnPurchaseResult").size());
	}

	@Test
	public void restoreReportsAcknowledgedNonConsumablesThenFour()
	{
		PlayStore.holdPurchase("full", "tok-old", true);
		PlayStore.holdPurchase("gold", "tok-gold", true);
		// The engine is cleared after setup so only the restore's calls are counted. The
		// acknowledged full purchase is reported with its last flag true, gold is not, and code 4
		// closes the list.
		Engine.clear();
		billing.restorePurchases();

		List<Engine.Call> results = Engine.named("originOnPurchaseResult");
		assertEquals(2, results.size());
		assertArrayEquals(new Object[] {1, "full", "no error", "tok-old", false, true}, results.get(0).args);
		assertArrayEquals(new Object[] {4, "", "", "", false, true}, results.get(1).args);
	}

	@Test
	public void storeNotReadyAnswersZeroAndRestoreThree()
	{
		// A billing object built directly, outside the activity, answers at once with no looper
		// work: 0 for a purchase and 3 for a restore.
		FMBilling notConnected = new FMBilling(controller.get());
		notConnected.makePurchase("gold", false);
		assertEquals(0, lastResult()[0]);
		notConnected.restorePurchases();
		assertEquals(3, lastResult()[0]);
	}

	@Test
	public void failedConsumeAndAcknowledgeAreRetried() throws InterruptedException
	{
		PlayStore.holdPurchase("gold", "tok-gold", false);
		PlayStore.holdPurchase("full", "tok-full", false);
		// Makes the next store call fail with ERROR, so the acknowledgement below fails once.
		PlayStore.failNext(BillingClient.BillingResponseCode.ERROR);
		billing.acknowledgePurchase("tok-gold", "gold", 1);
		idle();
		PlayStore.failNext(BillingClient.BillingResponseCode.ERROR);
		billing.acknowledgePurchase("tok-full", "full", 1);
		idle();
		// Both failures leave the purchases held and unacknowledged until the retries run.
		assertEquals("[gold tok-gold false, full tok-full false]", held());

		// The retries run after 1 second on their own threads; their answers arrive on the main looper.
		for (int i = 0; i < 50 && !held().equals("[full tok-full true]"); i++)
		{
			Thread.sleep(100);
			idle();
		}
		assertEquals("[full tok-full true]", held());
		String log = Engine.named("originLogBugReport").toString();
		// If a success line were missing, its indexOf would be -1 and the failure index could not
		// be smaller, so the assertion also proves that the success came after the failure.
		assertTrue(log.indexOf("consume failed!") >= 0 && log.indexOf("consume failed!") < log.indexOf("consume success!"));
		assertTrue(log.indexOf("ack failed!") >= 0 && log.indexOf("ack failed!") < log.indexOf("ack success!"));
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object[] lastResult()
	{
		List<Engine.Call> results = Engine.named("originOnPurchaseResult");
		// The result list must not be empty; with no result, get(-1) throws.
		return results.get(results.size() - 1).args;
	}

	private static String held()
	{
		List<String> held = new ArrayList<String>();
		for (Purchase purchase : PlayStore.heldPurchases())
		{
			// Each held purchase is written as "sku token acknowledged", which is the form the
			// assertions compare.
			held.add(purchase.getSku() + " " + purchase.getPurchaseToken() + " " + purchase.isAcknowledged());
		}
		return held.toString();
	}
}

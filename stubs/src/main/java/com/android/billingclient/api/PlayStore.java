// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): the store behind the client, in memory. It
// answers unpaid: its catalogue and the purchases it holds are empty and a purchase flow is cancelled,
// unless a test's own call gives it products, a held purchase, the purchase that the next flow
// completes, or a failure for the next acknowledgement or consumption. Only in-app products.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStore
{
	private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();
	private static final Map<String, Purchase> held = new LinkedHashMap<String, Purchase>();
	private static String nextPurchaseToken;
	private static int nextFailure = BillingClient.BillingResponseCode.OK;

	private PlayStore()
	{
	}

	/** Test's call: forgets every product, purchase and prepared answer. */
	public static synchronized void reset()
	{
		catalogue.clear();
		held.clear();
		nextPurchaseToken = null;
		nextFailure = BillingClient.BillingResponseCode.OK;
	}

	/** Test's call: lists an in-app product; price is the text with its currency, such as "$0.99". */
	public static synchronized void addProduct(String sku, String title, String description, String price, long priceAmountMicros, String priceCurrencyCode)
	{
		catalogue.put(sku, new SkuDetails(sku, title, description, price, priceAmountMicros, priceCurrencyCode));
	}

	/** Test's call: the store holds a bought purchase of sku (as one made earlier, on this or another device). */
	public static synchronized void holdPurchase(String sku, String token, boolean acknowledged)
	{
		held.put(token, new Purchase(sku, token, Purchase.PurchaseState.PURCHASED, acknowledged));
	}

	/** Test's call: the next purchase flow is paid and completes with this token. */
	public static synchronized void completeNextPurchase(String token)
	{
		nextPurchaseToken = token;
	}

	/** Test's call: the next acknowledgement or consumption answers this response code. */
	public static synchronized void failNext(int responseCode)
	{
		nextFailure = responseCode;
	}

	/** The purchases the store holds now (a consumed one is gone). */
	public static synchronized List<Purchase> heldPurchases()
	{
		return new ArrayList<Purchase>(held.values());
	}

	static synchronized List<SkuDetails> products(List<String> skus, String skuType)
	{
		List<SkuDetails> found = new ArrayList<SkuDetails>();
		for (String sku : skus)
		{
			if (BillingClient.SkuType.INAPP.equals(skuType) && catalogue.containsKey(sku))
			{
				found.add(catalogue.get(sku));
			}
		}
		return found;
	}

	static synchronized List<Purchase> purchases(String skuType)
	{
		return BillingClient.SkuType.INAPP.equals(skuType) ? heldPurchases() : new ArrayList<Purchase>();
	}

	static synchronized int buy(String sku, List<Purchase> bought)
	{
		if (!catalogue.containsKey(sku))
		{
			return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
		}
		for (Purchase purchase : held.values())
		{
			if (purchase.getSku().equals(sku))
			{
				return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
			}
		}
		if (nextPurchaseToken == null)
		{
			return BillingClient.BillingResponseCode.USER_CANCELED;
		}
		Purchase purchase = new Purchase(sku, nextPurchaseToken, Purchase.PurchaseState.PURCHASED, false);
		nextPurchaseToken = null;
		held.put(purchase.getPurchaseToken(), purchase);
		bought.add(purchase);
		return BillingClient.BillingResponseCode.OK;
	}

	static synchronized int acknowledge(String token)
	{
		int code = answer(token);
		if (code == BillingClient.BillingResponseCode.OK)
		{
			Purchase purchase = held.get(token);
			held.put(token, new Purchase(purchase.getSku(), token, purchase.getPurchaseState(), true));
		}
		return code;
	}

	static synchronized int consume(String token)
	{
		int code = answer(token);
		if (code == BillingClient.BillingResponseCode.OK)
		{
			held.remove(token);
		}
		return code;
	}

	private static int answer(String token)
	{
		int code = nextFailure;
		nextFailure = BillingClient.BillingResponseCode.OK;
		if (code == BillingClient.BillingResponseCode.OK && !held.containsKey(token))
		{
			code = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
		}
		return code;
	}
}

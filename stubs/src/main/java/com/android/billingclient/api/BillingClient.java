// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): the client. It connects at once (the store
// answers), asks PlayStore, the in-memory store, and answers its listeners on the main looper as the
// library does. The store answers unpaid unless a test's own call to PlayStore says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
	public static final class BillingResponseCode
	{
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType
	{
		public static final String INAPP = "inapp";
	}

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean ready;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener stateListener)
	{
		main.post(() ->
		{
			ready = true;
			stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
		});
	}

	public void endConnection()
	{
		ready = false;
	}

	public boolean isReady()
	{
		return ready;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener)
	{
		final List<SkuDetails> found = ready ? PlayStore.products(params.getSkusList(), params.getSkuType()) : null;
		final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code), found));
	}

	public Purchase.PurchasesResult queryPurchases(String skuType)
	{
		if (!ready)
		{
			return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
		}
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), PlayStore.purchases(skuType));
	}

	/** The flow's outcome reaches the PurchasesUpdatedListener; the answer says whether it could start. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		final List<Purchase> bought = new ArrayList<Purchase>();
		final int code = ready ? PlayStore.buy(params.getSkuDetails().getSku(), bought) : BillingResponseCode.SERVICE_DISCONNECTED;
		main.post(() -> listener.onPurchasesUpdated(new BillingResult(code), bought.isEmpty() ? null : bought));
		return new BillingResult(code == BillingResponseCode.USER_CANCELED ? BillingResponseCode.OK : code);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener)
	{
		final int code = ready ? PlayStore.acknowledge(params.getPurchaseToken()) : BillingResponseCode.SERVICE_DISCONNECTED;
		main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener)
	{
		final int code = ready ? PlayStore.consume(params.getPurchaseToken()) : BillingResponseCode.SERVICE_DISCONNECTED;
		main.post(() -> responseListener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken()));
	}

	public static final class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases()
		{
			return this;
		}

		public BillingClient build()
		{
			// Only a missing listener fails here. The library also refuses to build unless
			// enablePendingPurchases was called.
			if (listener == null)
			{
				throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
			}
			return new BillingClient(listener);
		}
	}
}

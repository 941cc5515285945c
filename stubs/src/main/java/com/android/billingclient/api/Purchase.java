// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): a purchase the store holds, and the answer of a purchase query. A Purchase does not change;
// the store replaces it when it is acknowledged.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase
{
	private final String sku;
	private final String purchaseToken;
	private final int purchaseState;
	private final boolean acknowledged;

	Purchase(String sku, String purchaseToken, int purchaseState, boolean acknowledged)
	{
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.purchaseState = purchaseState;
		this.acknowledged = acknowledged;
	}

	public String getSku()
	{
		return sku;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}

	/**
	 * The order id is made from the token here, while the library gives the store's own order id.
	 */
	public String getOrderId()
	{
		return "GPA." + purchaseToken;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	@Override
	public String toString()
	{
		return "Purchase(" + sku + ", " + purchaseToken + ", state " + purchaseState + ", acknowledged " + acknowledged + ")";
	}

	public static final class PurchaseState
	{
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	public static final class PurchasesResult
	{
		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList)
		{
			this.billingResult = billingResult;
			this.purchasesList = purchasesList;
		}

		public List<Purchase> getPurchasesList()
		{
			return purchasesList;
		}

		@Override
		public String toString()
		{
			return "PurchasesResult(" + billingResult + ", " + purchasesList + ")";
		}
	}
}

// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): a store answer (one of BillingClient.BillingResponseCode).
package com.android.billingclient.api;

public final class BillingResult
{
	private final int responseCode;

	BillingResult(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	@Override
	public String toString()
	{
		return "BillingResult(" + responseCode + ")";
	}
}

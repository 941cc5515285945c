// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): the listener of a consumption.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): the connection listener.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}

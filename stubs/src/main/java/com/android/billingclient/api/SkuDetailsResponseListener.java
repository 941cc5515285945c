// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): the listener of a product query.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}

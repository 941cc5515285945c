// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): the parameters of a purchase flow (the product to buy).
package com.android.billingclient.api;

public final class BillingFlowParams
{
	private final SkuDetails skuDetails;

	private BillingFlowParams(SkuDetails skuDetails)
	{
		this.skuDetails = skuDetails;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	SkuDetails getSkuDetails()
	{
		return skuDetails;
	}

	public static final class Builder
	{
		private SkuDetails skuDetails;

		public Builder setSkuDetails(SkuDetails skuDetails)
		{
			this.skuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build()
		{
			return new BillingFlowParams(skuDetails);
		}
	}
}

// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): the parameters of a product query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
	private final List<String> skusList;
	private final String skuType;

	private SkuDetailsParams(List<String> skusList, String skuType)
	{
		this.skusList = skusList;
		this.skuType = skuType;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	List<String> getSkusList()
	{
		return skusList;
	}

	String getSkuType()
	{
		return skuType;
	}

	public static final class Builder
	{
		private List<String> skusList = new ArrayList<String>();
		private String skuType;

		public Builder setSkusList(List<String> skusList)
		{
			this.skusList = new ArrayList<String>(skusList);
			return this;
		}

		public Builder setType(String skuType)
		{
			this.skuType = skuType;
			return this;
		}

		public SkuDetailsParams build()
		{
			return new SkuDetailsParams(skusList, skuType);
		}
	}
}

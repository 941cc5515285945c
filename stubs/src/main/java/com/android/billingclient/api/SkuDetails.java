// Stand-in for the Google Play Billing client library (a billing service; the served versions lack the
// 3.x calls the code makes, such as Purchase.getSku()): a product of the store's catalogue (made by PlayStore.addProduct).
package com.android.billingclient.api;

public final class SkuDetails
{
	private final String sku;
	private final String title;
	private final String description;
	private final String price;
	private final long priceAmountMicros;
	private final String priceCurrencyCode;

	SkuDetails(String sku, String title, String description, String price, long priceAmountMicros, String priceCurrencyCode)
	{
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrencyCode = priceCurrencyCode;
	}

	public String getSku()
	{
		return sku;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPrice()
	{
		return price;
	}

	public long getPriceAmountMicros()
	{
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode()
	{
		return priceCurrencyCode;
	}

	@Override
	public String toString()
	{
		return "SkuDetails(" + sku + ", " + price + ")";
	}
}

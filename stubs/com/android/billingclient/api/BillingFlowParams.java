/*
 * Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing), which no
 * registry serves: the product a purchase flow is for.
 */
package com.android.billingclient.api;

public final class BillingFlowParams
{
	public static final class Builder
	{
		private String mSku;
		private String mType;

		private Builder()
		{
		}

		public Builder setSku(String sku)
		{
			mSku = sku;
			return this;
		}

		public Builder setType(String type)
		{
			mType = type;
			return this;
		}

		public BillingFlowParams build()
		{
			return new BillingFlowParams(mSku, mType);
		}
	}

	private final String mSku;
	private final String mType;

	private BillingFlowParams(String sku, String type)
	{
		mSku = sku;
		mType = type;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}
}

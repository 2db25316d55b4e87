/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient:billing), which no
 * registry serves: the response code and debug message of a store call.
 */
package com.android.billingclient.api;

public final class BillingResult
{
	public static final class Builder
	{
		private int mResponseCode;
		private String mDebugMessage = "";

		private Builder()
		{
		}

		public Builder setResponseCode(int responseCode)
		{
			mResponseCode = responseCode;
			return this;
		}

		public Builder setDebugMessage(String debugMessage)
		{
			mDebugMessage = debugMessage;
			return this;
		}

		public BillingResult build()
		{
			return new BillingResult(mResponseCode, mDebugMessage);
		}
	}

	private final int mResponseCode;
	private final String mDebugMessage;

	private BillingResult(int responseCode, String debugMessage)
	{
		mResponseCode = responseCode;
		mDebugMessage = debugMessage;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	public String getDebugMessage()
	{
		return mDebugMessage;
	}
}

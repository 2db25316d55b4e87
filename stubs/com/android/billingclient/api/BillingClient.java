/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, BillingClient), which no
 * registry serves: a store that is always reachable and holds no purchases. The purchase queries
 * answer an empty list, and a purchase flow starts but never completes (the listener is never
 * called). Only the members that com.bravazo.sharedlibrary.IAP calls are here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The connection to the store. Answers come on the main thread, as the store's do.
 */
public class BillingClient
{
	/** Product types. */
	public static final class SkuType
	{
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	/** Response codes of BillingResult. */
	public static final class BillingResponseCode
	{
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
	}

	public static final class Builder
	{
		private final Context mContext;
		private PurchasesUpdatedListener mListener;

		private Builder(Context context)
		{
			mContext = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			mListener = listener;
			return this;
		}

		public Builder enablePendingPurchases()
		{
			return this;
		}

		public BillingClient build()
		{
			if (mListener == null)
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			return new BillingClient(mContext, mListener);
		}
	}

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private boolean mReady;

	/** The listener would hear of completed purchase flows: here none completes. */
	private BillingClient(Context context, PurchasesUpdatedListener listener)
	{
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder(context);
	}

	public void startConnection(final BillingClientStateListener listener)
	{
		mMain.post(new Runnable()
		{
			@Override
			public void run()
			{
				mReady = true;
				listener.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build());
			}
		});
	}

	public void endConnection()
	{
		mReady = false;
	}

	public boolean isReady()
	{
		return mReady;
	}

	/** This store holds no purchases of either type. */
	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener)
	{
		final BillingResult result = BillingResult.newBuilder().setResponseCode(mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE).build();
		mMain.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onQueryPurchasesResponse(result, new ArrayList<Purchase>());
			}
		});
	}

	/** The flow starts (OK) and never completes: no purchase is ever reported. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		if (!mReady)
			return BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_UNAVAILABLE).build();
		return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
	}
}

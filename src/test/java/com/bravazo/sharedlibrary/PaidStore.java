package com.bravazo.sharedlibrary;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test code only: makes the billing stand-in a store account that owns the one-time Pro licence.
 * Use with {@code @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.PACKAGE)}.
 */
@Implements(BillingClient.class)
public class PaidStore
{
	public static final String PACKAGE = "com.android.billingclient.api";

	@Implementation
	protected void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) throws Exception
	{
		List<Purchase> purchases = new ArrayList<Purchase>();
		if (BillingClient.SkuType.INAPP.equals(skuType))
			purchases.add(new Purchase("{\"productId\":\"pro\",\"purchaseState\":0,\"purchaseToken\":\"test-token\"}", ""));
		listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases);
	}
}

/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing),
 * which no registry serves: the store reports a purchase flow's outcome here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

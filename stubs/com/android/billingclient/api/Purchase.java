/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing), which no registry
 * serves: one purchase as the store describes it, read from the store's JSON ("productId" or
 * "productIds", "purchaseState": 0 purchased, 4 pending; "purchaseToken").
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase
{
	public static final class PurchaseState
	{
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final JSONObject mParsedJson;

	/** signature is the store's signature of the JSON; nothing here checks it. */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		mParsedJson = new JSONObject(jsonPurchaseInfo);
	}

	public ArrayList<String> getSkus()
	{
		ArrayList<String> skus = new ArrayList<String>();
		JSONArray ids = mParsedJson.optJSONArray("productIds");
		if (ids != null)
		{
			for (int i = 0; i < ids.length(); i++)
				skus.add(ids.optString(i));
		}
		else if (mParsedJson.has("productId"))
		{
			skus.add(mParsedJson.optString("productId"));
		}
		return skus;
	}

	public int getPurchaseState()
	{
		switch (mParsedJson.optInt("purchaseState", 1))
		{
			case 0:
				return PurchaseState.PURCHASED;
			case 4:
				return PurchaseState.PENDING;
			default:
				return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public String getPurchaseToken()
	{
		return mParsedJson.optString("token", mParsedJson.optString("purchaseToken"));
	}
}

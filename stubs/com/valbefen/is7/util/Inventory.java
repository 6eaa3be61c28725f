/*
 * Billing stand-in: the purchases owned when IabHelper was asked, by SKU.
 */
package com.valbefen.is7.util;

import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> purchases) {
		mPurchases = purchases;
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}

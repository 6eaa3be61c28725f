/*
 * Billing stand-in: one purchase made through IabHelper, with the developer payload that the
 * purchase flow was given.
 */
package com.valbefen.is7.util;

public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}

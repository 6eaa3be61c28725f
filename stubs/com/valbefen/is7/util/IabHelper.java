/*
 * Billing stand-in for the in-app billing helper: no store is reached. Setup succeeds, nothing is
 * owned and every purchase fails, as for a user who has not paid. Only a test's own call to
 * setPaidForTest(true) makes a purchase go through; what is bought then is owned until
 * setPaidForTest(false). Listeners are called at once, on the caller's thread.
 */
package com.valbefen.is7.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final int RESULT_OK = 0;
	private static final int RESULT_NOT_PAID = 1;

	private static boolean sPaid = false;
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	public boolean mAsyncInProgress = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: true lets purchases through, false is the unpaid store with nothing owned. */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
		if (!paid) {
			sOwned.clear();
		}
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(RESULT_OK, "Billing ready."));
	}

	public boolean subscriptionsSupported() {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Owned items listed."),
				new Inventory(new HashMap<String, Purchase>(sOwned)));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!sPaid) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_NOT_PAID, "Not paid."), null);
			return;
		}
		Purchase purchase = new Purchase(sku, extraData);
		sOwned.put(sku, purchase);
		listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Paid."), purchase);
	}

	/** No store screen is ever started, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}

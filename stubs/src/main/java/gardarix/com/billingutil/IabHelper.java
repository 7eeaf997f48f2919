/*
 * Stand-in for the app store's in-app billing helper (IabHelper of the billing sample library),
 * which no registry serves and which needs the store app. Setup succeeds; a purchase flow answers
 * unpaid (a failed result and no purchase) unless a test has handed it a purchase with
 * setTestPurchase; consuming a purchase succeeds.
 */
package gardarix.com.billingutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/** The purchase the next purchase flow returns; set only by a test's own call. */
	private static Purchase sTestPurchase;

	private boolean mDebugLog;
	private String mDebugTag = "IabHelper";
	private boolean mSetupDone;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The context and key are ignored here, whereas the sample keeps the key to verify purchase
	 * signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Gives the next purchase flow a purchase to return (tests only); null goes back to unpaid. */
	public static void setTestPurchase(Purchase purchase) {
		sTestPurchase = purchase;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		logDebug("startSetup");
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up.");
		}
		logDebug("launchPurchaseFlow: " + sku);
		Purchase purchase = sTestPurchase;
		sTestPurchase = null;
		if (listener != null) {
			if (purchase != null) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} else {
				listener.onIabPurchaseFinished(
						new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null);
			}
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// the stand-in's purchase flow answers at once, so no activity result is its own
		return false;
	}

	/**
	 * This calls back at once on the calling thread and does not check setup first, whereas the
	 * sample consumes on a background thread and throws if setup is not done.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		logDebug("consumeAsync: " + purchase);
		if (listener != null) {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
		}
	}

	public void dispose() {
		mSetupDone = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}
}

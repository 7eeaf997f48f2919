/*
 * Stand-in for the app store's in-app billing helper code (Purchase of the billing sample
 * library), which no registry serves: one purchase as the store reports it.
 */
package gardarix.com.billingutil;

public class Purchase {
	private String mSku;
	private String mOriginalJson;
	private String mSignature;

	/**
	 * The sku is taken as given, whereas the sample parses it from the JSON.
	 */
	public Purchase(String sku, String originalJson, String signature) {
		mSku = sku;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase(sku: " + mSku + "): " + mOriginalJson;
	}
}

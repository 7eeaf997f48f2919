/*
 * Stand-in for the app store's in-app billing helper code (IabResult of the billing sample
 * library), which no registry serves: the outcome of a billing operation.
 */
package gardarix.com.billingutil;

public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// Unlike the sample's, this message gets no response description appended.
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}

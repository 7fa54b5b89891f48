// Stand-in for the in-app billing helper's IabResult: the response code of an operation.
package com.android.vending.billing.util;

public class IabResult {

	private final int response;

	IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}

// Stand-in for Cafe Bazaar's in-app billing result (IabResult; the store's billing client is not served).
package com.farsitel.bazaar.iab;

public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}

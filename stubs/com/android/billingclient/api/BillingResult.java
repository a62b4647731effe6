// Stand-in for the store's billing client library (not served here): the result of a client call.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return ""; }
}

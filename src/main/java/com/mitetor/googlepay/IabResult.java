/*
 * Pairs a billing response code with a message. A null or blank message is replaced by the code's
 * description, and any other message gets the description appended, e.g. "Bad" becomes "Bad
 * (response: " plus the description and ")". isSuccess holds only for BILLING_RESPONSE_RESULT_OK.
 */
package com.mitetor.googlepay;

public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() {
        return response;
    }
    public String getMessage() {
        return message;
    }
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    public String toString() {
        return "IabResult: " + getMessage();
    }
}

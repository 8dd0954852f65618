/*
 * An exception that carries an IabResult. Every constructor funnels into the (IabResult,
 * Exception) one, so the exception message is the result's message and getResult returns that
 * result.
 */
package com.mitetor.googlepay;

public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() { return result; }
}

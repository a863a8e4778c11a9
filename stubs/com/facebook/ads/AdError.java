// Stand-in for the Facebook Audience Network SDK (not served by a registry): the reason an ad
// did not load. Only "no fill" is ever reported, since no ad service is contacted.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }
}

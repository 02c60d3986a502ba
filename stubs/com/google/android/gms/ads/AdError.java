/*
 * Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: an ad service is not
 * rebuilt here, so this class serves no ads and only lets the app's own code run.
 */
package com.google.android.gms.ads;

public class AdError {

    /**
     * Unlike the SDK, no getters read these.
     */
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }
}

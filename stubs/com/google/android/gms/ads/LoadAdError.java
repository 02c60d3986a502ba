/*
 * Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: an ad service is not
 * rebuilt here, so this class serves no ads and only lets the app's own code run.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}

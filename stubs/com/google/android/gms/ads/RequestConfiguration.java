/*
 * Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: an ad service is not
 * rebuilt here, so this class serves no ads and only lets the app's own code run.
 */
package com.google.android.gms.ads;

public class RequestConfiguration {

    private RequestConfiguration() {
    }

    public static class Builder {
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}

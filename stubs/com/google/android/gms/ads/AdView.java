/*
 * Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: an ad service is not
 * rebuilt here, so this class serves no ads and only lets the app's own code run.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An empty frame where a banner would show: with no ad it takes no room.
 */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Serves nothing: the view stays empty.
     */
    public void loadAd(AdRequest request) {
    }
}

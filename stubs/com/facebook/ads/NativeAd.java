// Stand-in for the Facebook Audience Network SDK (not served by a registry). No ad service is
// rebuilt: loadAd() always reports through the AdListener that no ad is available (no fill), so
// the caller runs its no-ad path and the ad's content stays empty.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd implements Ad {

    /** An ad's image; never made here, since no ad loads. */
    public abstract static class Image {
        public abstract String getUrl();
    }

    /** An ad's star rating; never made here, since no ad loads. */
    public abstract static class Rating {
        public abstract double getValue();
    }

    private AdListener mAdListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd() {
        if (mAdListener != null) {
            // No fill is reported inside loadAd; the SDK fetches an ad and calls back later.
            mAdListener.onError(this, AdError.NO_FILL);
        }
    }

    public String getAdTitle() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }

    public void unregisterView() {
    }

    public void destroy() {
        mAdListener = null;
    }
}

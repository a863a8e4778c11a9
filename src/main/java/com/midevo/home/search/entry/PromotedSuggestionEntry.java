package com.midevo.home.search.entry;

import com.facebook.ads.NativeAd;

/**
 * Wraps promoted app search suggestion.
 */
public class PromotedSuggestionEntry extends SuggestionEntry {

    private final NativeAd mFacebookNativeAd;
    private final String mCallToAction;

    public PromotedSuggestionEntry(NativeAd facebookNativeAd) {
        // The ad's title and icon URL must be non-null when this is called, since getAdIcon() is
        // dereferenced here.
        super(Type.PROMOTED_SEARCH_RESULT, facebookNativeAd.getAdTitle(),
                facebookNativeAd.getAdIcon().getUrl());
        mCallToAction = facebookNativeAd.getAdCallToAction();
        mFacebookNativeAd = facebookNativeAd;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    /**
     * Get the underlying {@link NativeAd} where this entry is derived from.
     *
     * @return the object that the entry was created from.
     */
    public NativeAd getNativeAd() {
        return mFacebookNativeAd;
    }

    /**
     * Uses the ad title as the identifier of the promoted application.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public String getPackageName() {
        return mFacebookNativeAd.getAdTitle();
    }
}

/*
 * Holds a tip's title and description text; its generic label and content description are always
 * empty, and it never reports itself as default.
 */
package com.midevo.home.presenter.resource;

import com.midevo.home.model.ResourceItem;

public class TipResource implements ResourceItem {
    private final String mTitleLabel;
    private final String mInfoLabel;

    public TipResource(final String titleLabel, final String infoLabel) {
        mTitleLabel = titleLabel;
        mInfoLabel = infoLabel;
    }

    public String getTitleLabel() {
        return mTitleLabel;
    }

    public String getInfoLabel() {
        return mInfoLabel;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public String getContentDescription() {
        return "";
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}

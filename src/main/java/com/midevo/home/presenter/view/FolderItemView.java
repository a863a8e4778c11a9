/*
 * Shows a folder item as an icon-and-label page view built by IconLabelView. Folders get no delete
 * badge, and releasing the view clears its label and icon references.
 */
package com.midevo.home.presenter.view;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.Item;
import com.midevo.home.ui.pageview.PageItemViewListener;

/**
 * FolderItemView displays a folder Item
 */
public class FolderItemView extends IconLabelView {

    public FolderItemView(Scene sceneGraph, Item item, boolean includeLabel,
            PageItemViewListener pageItemViewListener) {
        super(sceneGraph, item, includeLabel, pageItemViewListener);
    }

    @Override
    public void addDeleteBadge() {
        // Not implemented for folder icon
    }

    @Override
    public void onRelease() {
        mLabel = null;
        mIcon = null;
    }
}

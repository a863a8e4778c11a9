/*
 * Icon view for shortcut items: a click launches the item's intent with a launch animation built
 * from the view's on-screen bounds.
 */
package com.midevo.home.presenter.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.Item;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.shortcut.ShortcutUtils;
import com.midevo.home.ui.pageview.PageItemViewListener;

public class ShortcutItemView extends IconLabelView {

    public ShortcutItemView(Scene scene, Item item, boolean includeLabel, PageItemViewListener listener) {
        super(scene, item, includeLabel, listener);
    }

    /**
     * Returns false without action when the item has no intent. The source bounds are set on the
     * intent and used for the animation options, and after a launch the view stays pressed. Any
     * exception goes to the activity-not-found handler and is reported as false.
     */
    @Override
    protected boolean doHandleClick(Context context) {
        boolean success = false;
        Intent intent = getItem().getIntent();
        if (intent == null) {
            return success;
        }

        try {
            Rect sourceBounds = getSourceBounds();
            Bundle opts = HomeAnimationUtils.makeLaunchAnimation(getScene(), sourceBounds);
            intent.setSourceBounds(sourceBounds);
            ShortcutUtils.launchShortcut(intent, opts, context);
            success = true;
            setStayPressed(true);
        } catch (Exception e) {
            handleActivityNotFoundOnItemClick(context, getItem());
            success = false;
        }

        return success;
    }
}

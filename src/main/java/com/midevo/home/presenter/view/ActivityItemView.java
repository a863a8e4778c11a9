/*
 * Launches an app's main activity when this icon-and-label tile is clicked, animating from the
 * tile's on-screen bounds and leaving the tile pressed afterward. The click result tells the
 * caller whether the launch went through.
 */
package com.midevo.home.presenter.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import com.midevo.flix.components.Scene;
import com.midevo.home.HomeApplication;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.presenter.WifiOffloadPresenter;
import com.midevo.home.ui.pageview.PageItemViewListener;

/**
 * An activity item view. Shows an icon and, optionally, a label.
 */
public class ActivityItemView extends IconLabelView {

    public ActivityItemView(Scene scene, Item item, boolean includeLabel,
            PageItemViewListener listener) {
        super(scene, item, includeLabel, listener);
    }

    @Override
    protected boolean doHandleClick(Context context) {
        try {
            // The same bounds feed both the launch animation and the launch call, so the animation
            // starts from where the tile is drawn.
            Rect sourceBounds = getSourceBounds();
            Bundle animationOpts = HomeAnimationUtils.makeLaunchAnimation(getScene(), sourceBounds);
            ActivityItem item = (ActivityItem) getItem();
            HomeApplication.getPackageHandler(context).startMainActivity(item, sourceBounds,
                    animationOpts);
            setStayPressed(true);

            // Notify the service the package is clicked
            WifiOffloadPresenter.sendWifiOffloadBroadcast(context, item.getPackageName());
        } catch (Exception e) {
            // Any exception from the bounds, the animation options, the cast to ActivityItem or
            // the launch ends up here. The item then goes to the inherited not-found handler, and
            // the broadcast is skipped.
            handleActivityNotFoundOnItemClick(context, getItem());
            return false;
        }
        return true;
    }
}

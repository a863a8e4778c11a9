/*
 * Badge image that scales in and out over 200 ms with a fast-out-slow-in curve. mShowing makes
 * repeated show or hide calls no-ops, and any running animation is removed from the scene before
 * the new one is added.
 */
package com.midevo.home.presenter.view;

import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.home.presenter.HomeAnimationUtils;

public class SimpleBadgeView extends Image {

    private boolean mShowing;

    private ComponentAnimation mBadgeAnim;

    public SimpleBadgeView(Scene scene, int id) {
        super(scene, id);
        setName("SimpleBadge");
    }

    public void show() {
        if (!mShowing) {
            mShowing = true;
            if (mBadgeAnim != null) {
                getScene().removeTask(mBadgeAnim);
            }
            mBadgeAnim = new ComponentAnimation(this);
            mBadgeAnim.setDuration(200);
            // Scales from 0 to 1 and makes the image visible when the animation starts.
            mBadgeAnim.setScaling(0f, 1f);
            mBadgeAnim.setVisibleOnStart(true);
            mBadgeAnim.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
            getScene().addTask(mBadgeAnim);
        }
    }

    public void hide() {
        if (mShowing) {
            mShowing = false;
            if (mBadgeAnim != null) {
                getScene().removeTask(mBadgeAnim);
            }
            mBadgeAnim = new ComponentAnimation(this);
            mBadgeAnim.setDuration(200);
            mBadgeAnim.setScaling(1f, 0f);
            mBadgeAnim.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
            // Only the hide animation is set to remove on end; show builds a fresh animation each
            // time instead of reusing this one.
            mBadgeAnim.setRemoveOnEnd(true);
            getScene().addTask(mBadgeAnim);
        }
    }
}

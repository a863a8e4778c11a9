/*
 * Nine-patch background that fades between fully transparent and fully opaque. show and hide each
 * cancel both fade tasks before starting their own, so a hide cannot finish after a later show;
 * the non-animated path sets the final alpha and visibility directly.
 */
package com.midevo.home.presenter.view;

import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;

public class BackgroundGradient extends NinePatchImage {

    private final ComponentAnimation mHideAnim;
    private final ComponentAnimation mShowAnim;

    public BackgroundGradient(Scene scene) {
        super(scene);

        mHideAnim = new ComponentAnimation(this);
        mHideAnim.setDuration(200L);
        mHideAnim.setAlpha(1f, 0f);
        // Visibility is switched off only when the fade ends and switched on when the reverse fade
        // starts, so the image stays visible throughout either fade.
        mHideAnim.setInvisibleOnEnd(true);

        mShowAnim = new ComponentAnimation(this);
        mShowAnim.setDuration(200L);
        mShowAnim.setAlpha(0f, 1f);
        mShowAnim.setVisibleOnStart(true);
    }

    public void show(boolean animated) {
        mScene.removeTask(mShowAnim);
        mScene.removeTask(mHideAnim);
        if (animated) {
            mShowAnim.reset();
            mScene.addTask(mShowAnim);
        } else {
            setAlpha(1f);
            setVisible(true);
        }
    }

    public void hide(boolean animated) {
        mScene.removeTask(mShowAnim);
        mScene.removeTask(mHideAnim);
        if (animated) {
            mHideAnim.reset();
            mScene.addTask(mHideAnim);
        } else {
            setAlpha(0f);
            setVisible(false);
        }
    }
}

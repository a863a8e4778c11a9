package com.midevo.home.presenter.view;

import android.view.MotionEvent;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleButton;

/**
 * Home specific implementation of an AccessibleButton. onPress() is executed when the button
 * is pressed. When the button is released, either onRelease() or onCancel() will be executed,
 * depending on whether the touch was cancelled.
 */
public class HomeAccessibleButton extends AccessibleButton {

    private boolean mClickSoundEnabled;
    private boolean mTouchCancelled;

    public HomeAccessibleButton(Scene sceneGraph) {
        super(sceneGraph);
        mClickSoundEnabled = true;
    }

    /**
     * Records whether this touch is a cancel, so the later onRelease can choose between onCancel
     * and onRelease.
     */
    @Override
    public boolean onTouch(int action, boolean inside, float viewX, float viewY,
            MotionEvent event) {
        // 15 is the cancel touch action
        mTouchCancelled = action == 15;
        return super.onTouch(action, inside, viewX, viewY, event);
    }

    /**
     * The base release runs first, then exactly one of the subclass hooks.
     */
    @Override
    public void onRelease(float viewX, float viewY) {
        super.onRelease(viewX, viewY);
        if (mTouchCancelled) {
            onCancel();
        } else {
            onRelease();
        }
    }

    @Override
    public void onPress(float viewX, float viewY) {
        super.onPress(viewX, viewY);
        onPress();
    }

    /**
     * This method is executed when the button is pressed.
     */
    public void onPress() {
        // To be implemented by derivatives
    }

    /**
     * This method is executed when the button is released and the touch was not cancelled.
     */
    public void onRelease() {
        // To be implemented by derivatives
    }

    /**
     * This method is executed when the button is released after the touch was cancelled.
     */
    public void onCancel() {
        // To be implemented by derivatives
    }

    /**
     * When disabled, the click sound is suppressed but press and release handling still runs.
     */
    @Override
    public void makeClickSound() {
        if (mClickSoundEnabled) {
            super.makeClickSound();
        }
    }

    public void setClickSoundEnabled(boolean enabled) {
        mClickSoundEnabled = enabled;
    }
}

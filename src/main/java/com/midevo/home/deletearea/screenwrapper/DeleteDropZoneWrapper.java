/*
 * Wraps a DeleteDropZoneView inside a container component and tracks its visibility in a flag, so
 * show and hide act only when the state actually changes. Both transitions first remove any
 * running animation task from the scene and re-place the view for the current orientation. They
 * then hand the same ComponentAnimation to the view to animate it in or out. Showing while not in
 * landscape also asks the fragment handler to hide the status bar.
 */
package com.midevo.home.deletearea.screenwrapper;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.DialogHandler;
import com.midevo.home.FragmentHandler;
import com.midevo.home.deletearea.DeleteAreaPresenter;
import com.midevo.home.deletearea.DeleteDropZoneView;
import com.midevo.home.util.LayoutUtils;

public class DeleteDropZoneWrapper implements DeleteDropZoneScreenWrapper {

    private final Scene mScene;

    private final DeleteDropZoneView mDeleteDropZoneView;

    private final Component mContainer;

    private final ComponentAnimation mDeleteAreaAnimation;

    private boolean mIsDeleteAreaVisible;

    private final FragmentHandler mFragmentHandler;

    /**
     * The view starts invisible and the flag starts false, so the first show() call always runs
     * its transition. The DeleteAreaPresenter is built with the view and the dialog handler but is
     * not stored in a field.
     */
    public DeleteDropZoneWrapper(Scene scene, Component container, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler) {
        mIsDeleteAreaVisible = false;
        mScene = scene;
        mDeleteDropZoneView = new DeleteDropZoneView(scene);
        mDeleteDropZoneView.setCameraProjection(2);
        container.addChild(mDeleteDropZoneView);
        mContainer = container;
        mFragmentHandler = fragmentHandler;
        mDeleteDropZoneView.setVisible(false);
        mDeleteAreaAnimation = new ComponentAnimation(mDeleteDropZoneView);
        new DeleteAreaPresenter(mDeleteDropZoneView, dialogHandler);
    }

    @Override
    public boolean isVisible() {
        return mIsDeleteAreaVisible;
    }

    @Override
    public void hide() {
        if (mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = false;
            // Removes any in-progress show animation before the hide starts, so the two
            // transitions do not drive the same animation object at once.
            mScene.removeTask(mDeleteAreaAnimation);
            layout();
            mDeleteDropZoneView.hide(mDeleteAreaAnimation);
        }
    }

    @Override
    public void show(boolean showCancel) {
        if (!mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = true;
            mScene.removeTask(mDeleteAreaAnimation);
            layout();
            mDeleteDropZoneView.show(mDeleteAreaAnimation, showCancel);
            if (!LayoutUtils.useLandscapeLayout(mScene)) {
                mFragmentHandler.showStatusBar(false);
            }
        }
    }

    @Override
    public void layout() {
        // In landscape the view is placed using point (0, 0) of both the view and the container,
        // with an extra argument of 2. Otherwise it is placed using (0.5, 0) on both, which lines
        // up their horizontal midpoints at the top edge.
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mDeleteDropZoneView, 0.0f, 0.0f, mContainer, 0.0f, 0.0f,
                    2);
        } else {
            Layouter.place(mDeleteDropZoneView, 0.5f, 0.0f, mContainer, 0.5f, 0.0f);
        }
    }

    @Override
    public void updateConfiguration() {
        mDeleteDropZoneView.updateConfiguration();
    }

}

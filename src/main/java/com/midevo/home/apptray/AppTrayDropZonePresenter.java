/*
 * Shows and hides the drop zone at the top of the AppTray with slide animations, and tells a
 * listener when a dragged item reaches it. The constructor attaches an inner drop target to the
 * view's drop area. That target gates notifications with a one-shot flag: show() clears the flag
 * while it slides in and sets it again when the slide ends, and leaving the area also sets it.
 * show() and close() each cancel any running slide before they start their own, so this presenter
 * never has both animations queued on the scene at once.
 */
package com.midevo.home.apptray;

import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.transfer.DropTarget;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;

/**
 * Presenter for the drop zone on the top of the AppTray.
 */
public class AppTrayDropZonePresenter {

    /**
     * ApptrayDropZoneTarget that handles transfers entering the drop zone on top of the AppTray.
     */
    private class ApptrayDropZoneTarget implements DropTarget {

        /**
         * Works as a one-shot latch. While it is true, the next enter or over notifies the
         * listener and clears it. An exit, or the end of an animated show, sets it again, so one
         * pass over the area gives one notification.
         */
        private boolean mEnableDropZone = true;

        @Override
        public void drop(Transferable transferable, int action, Image screenShot,
                DropCallback dropCallback) {
            // Completes the callback at once with 0 and null, without reading the transferable.
            dropCallback.dropFinished(0, null);
        }

        @Override
        public boolean enter(Transferable transferable, Image screenShot, TransferEvent transferEvent) {
            // Notifies only when the latch is open, a listener is set and the view is not in its
            // desktop-full state. Clearing the latch first means further enter or over events
            // during the same hover do not fire onEnterDropZone again.
            if (isDropZoneEnabled() && mDropZoneListener != null
                    && !mDropZone.isShowingDesktopFull()) {
                disableDropZone();
                transferable.setIsCancellable(true);
                mDropZoneListener.onEnterDropZone();
            }
            // Returns true whether or not the listener was notified.
            return true;
        }

        @Override
        public void over(Transferable transferable, TransferView transferView, TransferEvent transferEvent) {
            // Repeats the enter check, so an item that is already inside the area when the latch
            // reopens, such as after the slide-in finishes, still triggers one notification.
            if (isDropZoneEnabled() && mDropZoneListener != null
                    && !mDropZone.isShowingDesktopFull()) {
                disableDropZone();
                transferable.setIsCancellable(true);
                mDropZoneListener.onEnterDropZone();
            }
        }

        @Override
        public void exit(Transferable transferable, Image screenShot) {
            // Reopening the latch lets the next entry notify again.
            enableDropZone();
        }

        private void disableDropZone() {
            mEnableDropZone = false;
        }

        private void enableDropZone() {
            mEnableDropZone = true;
        }

        private boolean isDropZoneEnabled() {
            return mEnableDropZone;
        }
    }

    /**
     * Listener that receives events on the drop zone.
     */
    public interface AppTrayDropZoneListener {
        /**
         * The transfer view entered the drop zone.
         */
        void onEnterDropZone();
    }

    private final AppTrayDropZoneView mDropZone;
    private final Scene mScene;
    private final ApptrayDropZoneTarget mDropTarget = new ApptrayDropZoneTarget();

    private AppTrayDropZoneListener mDropZoneListener;
    private ComponentAnimation mCloseAnimation = null;
    private ComponentAnimation mShowAnimation = null;
    private final int mTopOffset;

    public AppTrayDropZonePresenter(Scene scene, AppTrayDropZoneView dropZone) {
        mScene = scene;
        mDropZone = dropZone;
        // Attaches the inner target to the drop area, which the view sizes larger than the visible
        // zone, rather than to the zone itself.
        mDropZone.getDropArea().setProperty("DropTarget.DropTarget", mDropTarget);
        // Fixed at 0, so the hidden position used by show and close is exactly one zone height
        // away from the resting position.
        mTopOffset = 0;
    }

    public void setDropZoneListener(AppTrayDropZoneListener dropZoneListener) {
        mDropZoneListener = dropZoneListener;
    }

    /**
     * Shows the drop zone on the top of the AppTray.
     *
     * @param animate True if the showing the drop zone should be animated, false otherwise.
     */
    public void show(boolean animate) {
        // Cancels any show or close still running, so two slides never drive the Y position at the
        // same time.
        stopAnimationsIfNeeded();
        if (animate) {
            mShowAnimation = new ComponentAnimation(mDropZone, 300L);
            // Anchors the top-centre of the zone to the top-centre of the scene, which gives the
            // resting position where the slide ends.
            Layouter.place(mDropZone, 0.5f, 0.0f, mScene, 0.5f, 0.0f);
            mDropZone.move(0.0f, mTopOffset);
            // Slides from one height (plus offset) off the resting Y to the resting Y. For a
            // height of 120 and a resting Y of 0, it runs from -120 to 0.
            mShowAnimation.setY(mDropZone.getY() - mDropZone.getHeight() - mTopOffset, mDropZone.getY());
            mShowAnimation.addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                    // The latch stays closed while the zone is moving, so an item under the zone
                    // during the slide does not notify until onFinish reopens it.
                    mDropTarget.disableDropZone();
                    mDropZone.setVisible(true);
                }

                @Override
                public void onFinish(Animation animation) {
                    mDropTarget.enableDropZone();
                }
            });
            mShowAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            mScene.addTask(mShowAnimation);
        } else {
            // Without animation, the zone is usable at once.
            mDropTarget.enableDropZone();
            mDropZone.setVisible(true);
        }
    }

    /**
     * Closes the drop zone on the top of the AppTray.
     *
     * @param animate True if closing the drop zone should be animated, false otherwise.
     */
    public void close(boolean animate) {
        stopAnimationsIfNeeded();
        if (animate) {
            mCloseAnimation = new ComponentAnimation(mDropZone, 200L);
            // Reverses the show path, from the current Y to one height away. For a height of 120
            // this is 0 to -120, with an accelerating curve.
            mCloseAnimation.setY(mDropZone.getY(), mDropZone.getY() - mDropZone.getHeight() - mTopOffset);
            mCloseAnimation.addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                }

                @Override
                public void onFinish(Animation animation) {
                    // Hidden only after the slide ends, so the zone stays drawn while it moves.
                    mDropZone.setVisible(false);
                }
            });
            mCloseAnimation.setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            mScene.addTask(mCloseAnimation);
        } else {
            mDropZone.setVisible(false);
        }
    }

    /**
     * Called when AppTray is about to get destroyed.
     */
    public void onDestroy() {
        // With the listener gone, the target's null check fails, so onEnterDropZone is no longer
        // called.
        mDropZoneListener = null;
    }

    /**
     * Removes whichever animation tasks are still tracked and forgets them, so the next slide
     * starts from the zone's current Y.
     */
    private void stopAnimationsIfNeeded() {
        if (mCloseAnimation != null) {
            mScene.removeTask(mCloseAnimation);
            mCloseAnimation = null;
        }
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
    }
}

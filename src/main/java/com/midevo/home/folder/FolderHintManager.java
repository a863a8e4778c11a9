package com.midevo.home.folder;

import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.home.data.FolderItem;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.ui.pageview.PageItemView;

/**
 * Shows a delayed folder hint when a dragged item hovers over another item; subclasses supply the
 * posting, paging and hidden-item state.
 */
public abstract class FolderHintManager implements Runnable {

    private static final long FOLDER_HINT_ANIMATION_DURATION = 200;
    /**
     * The hint appears only after hovering for this many milliseconds, so brief passes over items
     * show nothing.
     */
    private static final long FOLDER_HINT_DELAY = 50;

    private final Scene mScene;
    private float mFolderHintScaleFactor;

    private final FolderHintCreator mFolderHintCreator;
    protected ComponentAnimation mHintAnimation;

    // The PageItemView the dragged item is currently hovering over.
    private PageItemView mPageItemView;
    private TransferView mTransferView;

    public FolderHintManager(Scene scene, float folderHintScaleFactor,
            UserSettings userSettings) {
        mScene = scene;
        mFolderHintScaleFactor = folderHintScaleFactor;
        mFolderHintCreator = new FolderHintCreator(scene, userSettings);
    }

    @Override
    public void run() {
        // Runs after the delay; assumes mPageItemView is still set, which holds because cancel
        // removes pending posts before clearing it.
        long itemId = mPageItemView.getItem().getUniqueId();
        // Skips the work if this item is already hidden behind a hint, so repeated runs do not
        // stack hints.
        if (itemId != getHiddenItemId()) {
            Image hint = mFolderHintCreator.createHint(mPageItemView);
            setOverlappedFolderId(Long.MIN_VALUE);
            setHiddenView(mPageItemView);
            setFolderHintView(hint);
            if (hint != null) {
                // The original view is hidden only when a hint exists to replace it.
                mPageItemView.setVisible(false);
                setHiddenItemId(itemId);
                moveToCurrentPage();
                positionFolderHint(hint, itemId);
                if (mTransferView != null) {
                    mTransferView.animateTransferImage(true,
                            FOLDER_HINT_ANIMATION_DURATION);
                }
                mHintAnimation = new ComponentAnimation(hint, FOLDER_HINT_ANIMATION_DURATION);
                mHintAnimation.setScaling(1.0f, mFolderHintScaleFactor);
                mHintAnimation.setAlpha(.2f, 1.0f);
                // Make the hint image visible as soon as the animation starts.
                mHintAnimation.setVisibleOnStart(true);
                mScene.addTask(mHintAnimation);
            }
        }
    }

    protected void positionFolderHint(Image hint, long itemid) {
        float overlappedItemX = mFolderHintCreator.getIconX(mPageItemView);
        float overlappedItemY = mFolderHintCreator.getIconY(mPageItemView);
        // The icon offset is relative to the item view, so adding the view position gives the
        // hint's position in the page.
        hint.setPosition(mPageItemView.getX() + overlappedItemX,
                mPageItemView.getY() + overlappedItemY);
    }

    /**
     * Creates and shows the folder hint after a short delay if the dragged item
     * is hovering over a new item view.
     */
    public void createHint(PageItemView pageItemView, TransferView transferView) {
        // Ignores null and the view already being hovered, so the delay is not restarted while the
        // item stays over the same view.
        if (pageItemView != null && pageItemView != mPageItemView) {
            // Clears the previous hint state before the new view is tracked.
            reset();
            mPageItemView = pageItemView;
            mTransferView = transferView;
            postDelayed(this, FOLDER_HINT_DELAY);
        }
    }

    public void animateFolder(PageItemView pageItemView, TransferView transferView) {
        // Folders get scaled up in place instead of a generated hint; other items are left
        // untouched.
        if (pageItemView.getItem() instanceof FolderItem) {
            ComponentAnimation showHint = new ComponentAnimation(pageItemView,
                    FOLDER_HINT_ANIMATION_DURATION);
            showHint.setScaling(1.0f, mFolderHintScaleFactor);
            pageItemView.startAnimation(showHint);
            mTransferView = transferView;
            // Assumes transferView is non-null here, unlike run and cancel, which check it.
            mTransferView.animateTransferImage(true,
                    FOLDER_HINT_ANIMATION_DURATION);
            mPageItemView = pageItemView;
        }
    }

    public final void cancel() {
        // Remove any pending hints.
        removeCallbacks(this);
        if (mHintAnimation != null) {
            mScene.removeTask(mHintAnimation);
            mHintAnimation = null;
        }
        if (mPageItemView != null) {
            // Cancel all animations related to PageItemView.
            mPageItemView.cancelAnimation();
            if (mTransferView != null) {
                mTransferView.animateTransferImage(false,
                        FOLDER_HINT_ANIMATION_DURATION);
            }
            // Reverses the scale-up from animateFolder, taking the view from the hint factor back
            // to 1.0.
            if (mPageItemView.getItem() instanceof FolderItem) {
                ComponentAnimation scale = new ComponentAnimation(mPageItemView,
                        FOLDER_HINT_ANIMATION_DURATION);
                scale.setScaling(mFolderHintScaleFactor, 1.0f);
                mPageItemView.startAnimation(scale);
            }
            // Cleared last so a later createHint on the same view is seen as a new hover.
            mPageItemView = null;
        }
    }

    public final void setFolderHintScaleFactor(float factor) {
        mFolderHintScaleFactor = factor;
    }

    /**
     * Causes the Runnable <code>r</code> to be run after the specified amount
     * of time elapses.
     *
     * @param r the <code>Runnable</code> to execute.
     * @param delayMillis the delay (in milliseconds).
     * @return Whether the runnable was posted.
     */
    protected abstract boolean postDelayed(Runnable r, long delayMillis);

    /**
     * Removes pending posts of the Runnable <code>r</code>.
     *
     * @param r the <code>Runnable</code> to remove.
     */
    protected abstract void removeCallbacks(Runnable r);

    /**
     * Called in order to reset the FolderHintManager.
     */
    protected abstract void reset();

    protected abstract void moveToCurrentPage();

    /**
     * Gets the current hidden Item.
     * @return The hidden item ID.
     */
    protected abstract long getHiddenItemId();
    protected abstract void setHiddenView(PageItemView pageItemView);
    protected abstract void setHiddenItemId(long itemId);
    protected abstract void setOverlappedFolderId(long itemId);
    protected abstract void setFolderHintView(Image hint);
}

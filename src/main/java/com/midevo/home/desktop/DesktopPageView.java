/*
 * Builds one desktop page drawn on a nine-patch backplate that is sized to the given width and to
 * the height scaled by defaultYAnchor, anchored to the page and then shifted by backplateOffset. A
 * hidden select-home view and a hidden delete-page button are pinned to the backplate's top-left
 * and top-right corners. An accessibility focus holder is shown only while the page holds no
 * items. A second "scroll" backplate is created only on the first showScrollBackplate call and is
 * faded in and out by one ComponentAnimation run as a scene task, with a flag tracking whether
 * that task is queued. updatePageSize repeats the constructor's layout for a new size.
 */
package com.midevo.home.desktop;

import android.graphics.Rect;

import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleButton;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.bitmap.StaticBitmaps;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.ui.pageview.PageItemView;

/**
 * DesktopPageViews represent individual pages of the desktop, drawn on a backplate.
 */
public class DesktopPageView extends BackplatePageView {

    protected final DeletePageButton mDeletePageButton;
    /** Button in select home mode to set the current page as new home */
    protected final SelectHomePageView mSelectHomePageView;

    private NinePatchImage mScrollBackplate;
    private ComponentAnimation mScrollBackplateAnimation;
    private boolean mScrollBackplateAnimationRunning = false;
    protected final AccessibleButton mEmptyPageViewFocusHolder;

    public DesktopPageView(Scene scene, int pageId, float originalWidth, float originalHeight,
            float defaultYAnchor, float backplateOffset) {
        // The backplate comes from a static helper because it must exist before the superclass
        // constructor runs, when no instance fields are set yet.
        super(scene, pageId, createNinePatchImage(scene,
                R.drawable.desktop_page_backplate));

        setName("Desktop page view");
        NinePatchImage backplate = getBackplate();
        // Only the height is scaled, e.g. originalHeight 800 with defaultYAnchor 0.75 gives a
        // 600-high backplate at full width.
        backplate.setContentSize(originalWidth, originalHeight * defaultYAnchor);
        backplate.setName("Desktop page view backplate");
        Layouter.place(backplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        // The offset is applied after anchoring, so it shifts the backplate relative to its
        // anchored position.
        backplate.move(0.0f, backplateOffset);

        mSelectHomePageView = new SelectHomePageView(scene, false);
        mSelectHomePageView.setVisible(false);
        getContent().addChild(mSelectHomePageView);
        // Anchored to the backplate, not the page, so this depends on the backplate already having
        // its final size and position.
        Layouter.place(mSelectHomePageView, 0.0f, 0.0f, backplate, 0.0f, 0.0f);

        mDeletePageButton = new DeletePageButton(scene);
        mDeletePageButton.setVisible(false);
        getContent().addChild(mDeletePageButton);

        mEmptyPageViewFocusHolder = new AccessibleButton(scene, originalWidth, originalHeight);
        // The holder takes no touches; it only gives accessibility focus something to land on
        // while the page is empty.
        mEmptyPageViewFocusHolder.setTouchEnabled(false);
        // Called before any item is added, so a new page starts with the holder visible.
        updateEmptyPageViewHolderVisibility();
        mEmptyPageViewFocusHolder.setName("Empty page view focus holder");
        getContent().addChild(mEmptyPageViewFocusHolder);

        Layouter.place(mDeletePageButton, 1.0f, 0.0f, backplate, 1.0f, 0.0f);
    }

    /**
     * The scroll backplate starts at alpha 0 and is inserted right after the main backplate in the
     * content's child order. The finish listener clears the running flag, so after a fade
     * completes the next show or hide does not try to remove a finished task.
     */
    private void createScrollBackplate() {
        mScrollBackplate = createNinePatchImage(mScene, R.drawable.desktop_page_scroll_backplate);
        mScrollBackplate.setContentSize(getWidth(), getHeight());
        mScrollBackplate.setAlpha(0.0f);
        getContent().addChildAfter(getBackplate(), mScrollBackplate);
        Layouter.place(mScrollBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        mScrollBackplateAnimation = new ComponentAnimation(mScrollBackplate);
        mScrollBackplateAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                mScrollBackplateAnimationRunning = false;
            }
        });
    }

    public void showScrollBackplate() {
        // A running fade is removed first so it can be restarted from its current alpha; otherwise
        // the backplate is created on first use.
        if (mScrollBackplateAnimationRunning) {
            mScene.removeTask(mScrollBackplateAnimation);
        } else if (mScrollBackplate == null) {
            createScrollBackplate();
        }
        mScrollBackplateAnimation.reset();
        mScrollBackplateAnimation.setDuration(50);
        // Fading starts from the current alpha, so interrupting a fade-out at alpha 0.4 goes back
        // up from 0.4 to 1 over 50 ms instead of jumping to 0.
        mScrollBackplateAnimation.setAlpha(mScrollBackplate.getAlpha(), 1);
        mScene.addTask(mScrollBackplateAnimation);
        mScrollBackplateAnimationRunning = true;
    }

    public void hideScrollBackplate(long duration) {
        if (mScrollBackplateAnimationRunning) {
            mScene.removeTask(mScrollBackplateAnimation);
        }
        // Does nothing if the scroll backplate was never created. When it is already at alpha 0,
        // no fade is scheduled.
        if (mScrollBackplate != null) {
            float currentAlpha = mScrollBackplate.getAlpha();
            if (currentAlpha != 0) {
                mScrollBackplateAnimation.reset();
                mScrollBackplateAnimation.setDuration(duration);
                mScrollBackplateAnimation.setAlpha(currentAlpha, 0.0f);
                mScene.addTask(mScrollBackplateAnimation);
                mScrollBackplateAnimationRunning = true;
            }
        }
    }

    public void updatePageSize(float originalWidth, float originalHeight, float defaultYAnchor,
            float backplateOffset) {
        NinePatchImage backplate = getBackplate();
        backplate.setContentSize(originalWidth, originalHeight * defaultYAnchor);
        Layouter.place(backplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        backplate.move(0.0f, backplateOffset);

        mEmptyPageViewFocusHolder.setSize(originalWidth, originalHeight);

        Layouter.place(mSelectHomePageView, 0.0f, 0.0f, backplate, 0.0f, 0.0f);

        Layouter.place(mDeletePageButton, 1.0f, 0.0f, backplate, 1.0f, 0.0f);
        // The scroll backplate exists only after a first showScrollBackplate call. When it exists,
        // it is resized and reset to alpha 0.
        if (mScrollBackplate != null) {
            mScrollBackplate.setContentSize(originalWidth, originalHeight);
            mScrollBackplate.setAlpha(0.0f);
            Layouter.place(mScrollBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    public void setButtonsAlpha(float alpha) {
        mSelectHomePageView.setAlpha(alpha);
        mDeletePageButton.setAlpha(alpha);
    }

    @Override
    public void setBackplateAlpha(float alpha) {
        super.setBackplateAlpha(alpha);
        // Unlike setButtonsAlpha, this passes the alpha to the buttons' descendants.
        mSelectHomePageView.setDescendantAlpha(alpha);
        mDeletePageButton.setDescendantAlpha(alpha);
    }

    private static NinePatchImage createNinePatchImage(Scene scene, int backplateResourceId) {
        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
        // The empty Rect is passed to getNinePatchBitmap and then handed to NinePatchImage
        // together with the bitmap.
        Rect desktopPageRect = new Rect();
        return new NinePatchImage(scene, StaticBitmaps.getNinePatchBitmap(rm,
                backplateResourceId, desktopPageRect), desktopPageRect);
    }

    private boolean isPageViewEmpty() {
        return getNumberOfPageViewItems() == 0;
    }

    @Override
    public void add(PageItemView pageItem) {
        super.add(pageItem);
        // Re-evaluated after each add so the holder hides once the page gets its first item.
        updateEmptyPageViewHolderVisibility();
    }

    @Override
    public void removeAllItems() {
        super.removeAllItems();
        updateEmptyPageViewHolderVisibility();
    }

    private void updateEmptyPageViewHolderVisibility() {
        if (isPageViewEmpty()) {
            mEmptyPageViewFocusHolder.setVisible(true);
        } else {
            mEmptyPageViewFocusHolder.setVisible(false);
        }
    }
}

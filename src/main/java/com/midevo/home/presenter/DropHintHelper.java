package com.midevo.home.presenter;

import android.graphics.Bitmap;

import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.desktop.HintView;
import com.midevo.home.model.Model;
import com.midevo.home.presenter.view.IconLabelView;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.pageview.PageView;
import com.midevo.home.ui.pageview.PageViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class responsible for showing drop hints while the user is dragging an
 * object.
 */
public class DropHintHelper {
    private final Model mModel;
    private final PageItemViewFactory mViewFactory;
    private final String mPageViewName;
    private PageViewGroup mPageViewGroup;
    private Scene mScene;
    /**
     * Integer.MIN_VALUE marks "no location hinted yet", so the first hint never matches it and no
     * earlier hint is hidden by mistake.
     */
    private final ItemLocation mHintLocation = new ItemLocation(Integer.MIN_VALUE, -1);
    private int mHintWidth;
    private int mHintHeight;
    private float mHintImageX;
    private float mHintImageY;
    private Bitmap mDropHintBitmap;
    private boolean mRecycleViews;
    /**
     * Keyed by copies of the locations, so a caller later changing its ItemLocation cannot corrupt
     * the map keys.
     */
    private final HashMap<ItemLocation, HintView> mHintViews = new HashMap<ItemLocation, HintView>();
    private final ArrayList<HintView> mHintViewPool = new ArrayList<HintView>();

    private final HintView.HintAnimationListener mHintAnimListener = new HintView.HintAnimationListener() {
        @Override
        public void onOutAnimationFinish(HintView hintView) {
            // Remove by value because the out animation only knows the view, not its location key.
            mHintViews.values().remove(hintView);
            recycleView(hintView);
        }
    };

    /**
     * Constructor.
     *
     * @param model The model containing the Items in the PageView to be hinted
     *            at.
     * @param viewFactory The view factory to be used to create PageItemViews
     *            for the PageView.
     * @param pageViewName The name of the PageView controlled by this helper.
     */
    public DropHintHelper(Model model, PageItemViewFactory viewFactory, String pageViewName) {
        mModel = model;
        mViewFactory = viewFactory;
        mPageViewName = pageViewName;
    }

    /**
     * Set the PageViewGroup to add the hint views to.
     *
     * @param pageViewGroup The PageViewGroup to add the hint views to.
     */
    public void setView(PageViewGroup pageViewGroup) {
        mPageViewGroup = pageViewGroup;
        mScene = pageViewGroup.getScene();
    }

    /**
     * Set up the hinting mechanism for future hinting at other locations.
     *
     * @param transferable Provides details for the object that will be dragged.
     * @param width The width of the hint views.
     * @param height The height of the hint views.
     */
    public void setupHint(Transferable transferable, int width, int height) {
        mHintWidth = width;
        mHintHeight = height;
        // Recycling is on only between setupHint and stopHinting; views finishing their out
        // animation after stopHinting are not pooled.
        mRecycleViews = true;
        if (transferable.bitmapContainsIconOnly()) {
            calculateIconPosition(transferable.getItem());
        } else {
            // The hint bitmap is not just an icon, so place it at the
            // top/left corner.
            mHintImageX = 0f;
            mHintImageY = 0f;
        }
        mDropHintBitmap = transferable.getDropHintBitmap();
    }

    /**
     * Finds where the icon sits inside a label view of the hint size, so the hint bitmap lines up
     * with the real icon.
     */
    private void calculateIconPosition(Item item) {
        // Temporarily use this helper's page view name while the view is
        // created; only the layout of the image is used.
        String savedPageViewName = item.getPageViewName();
        // The factory reads the page view name from the item, so it is swapped in and restored
        // right after creation.
        item.setPageViewName(mPageViewName);
        PageItemView itemView = mViewFactory.createPageItemView(item, mModel.getResource(item),
                mScene, null);
        item.setPageViewName(savedPageViewName);
        if (itemView instanceof IconLabelView) {
            IconLabelView labelView = (IconLabelView) itemView;
            // The label is cleared so only the icon affects the layout.
            labelView.setLabel("");
            labelView.setSize(mHintWidth, mHintHeight);
            labelView.onLayout(mHintWidth, mHintHeight);
            Image icon = labelView.getImage();
            mHintImageX = icon.getX();
            mHintImageY = icon.getY();
        } else {
            mHintImageX = 0f;
            mHintImageY = 0f;
        }
    }

    /**
     * Start showing the view that indicates a drop can be made at a specific
     * location.
     *
     * @param location The location at which to show the hint.
     * @param x The x position to show the hint view at.
     * @param y The y position to show the hint view at.
     * @param pivotX The x pivot of the hint view.
     * @param pivotY The y pivot of the hint view.
     */
    public void hint(ItemLocation location, float x, float y, float pivotX, float pivotY) {
        // One hint view per location; a repeated hint at the same location repositions and replays
        // the in animation on the existing view.
        HintView hintView = mHintViews.get(location);
        if (hintView == null) {
            PageView pageView = mPageViewGroup.getCurrentPageView();
            // With no current page there is nothing to attach to, and the call does nothing.
            if (pageView != null) {
                hintView = obtainView();
                hintView.setBitmap(mDropHintBitmap);
                hintView.setAnimationListener(mHintAnimListener);
                hintView.getImage().setX(mHintImageX);
                hintView.getImage().setY(mHintImageY);
                pageView.addChild(hintView);
                mHintViews.put(ItemLocation.copy(location), hintView);
            }
        }
        if (hintView != null) {
            hintView.setPosition(x, y, pivotX, pivotY);
            hintView.setVisible(true);
            hintView.animateIn();

            // Hiding the previous location comes after showing the new one; when both are the
            // same, nothing is hidden.
            if (!location.equals(mHintLocation)) {
                // hint at new location
                hideHint(mHintLocation);
                mHintLocation.set(location);
            }
        }
    }

    /**
     * Check if a hint view is currently showing at a specified location.
     *
     * @param location The location that should be checked if the hint view is
     *            showing or not.
     * @return True if a hint view is currently showing at the specified
     *         location; False otherwise.
     */
    public boolean isHintingAtLocation(ItemLocation location) {
        return isHintShowing(mHintViews.get(location));
    }

    private boolean isHintShowing(HintView hintView) {
        boolean hinting = hintView != null && hintView.isVisible();
        return hinting;
    }

    /**
     * Hide a hint view if it is showing at the specified location.
     *
     * @param location The location for which to hide the hint showing.
     */
    public void hideHint(ItemLocation location) {
        // The view stays in the map until its out animation finishes, which then removes and
        // recycles it.
        HintView previousHintView = mHintViews.get(location);
        if (previousHintView != null) {
            previousHintView.animateOut();
        }
    }

    /**
     * Stop hinting at all locations and release all views that were used from
     * the recycling pool. Call this when DnD has ended.
     */
    public void stopHinting(boolean animate) {
        // Views animated out here may still call the listener after the map is cleared; by then
        // recycling is off, so they are dropped, not pooled.
        for (HintView hintView : mHintViews.values()) {
            if (animate) {
                hintView.animateOut();
            } else {
                hintView.setVisible(false);
                hintView.removeFromScene();
            }
        }
        mRecycleViews = false;
        mHintViews.clear();
        mHintViewPool.clear();
        mDropHintBitmap = null;
    }

    /**
     * Reuses the most recently pooled view, otherwise creates one at the current hint size.
     */
    private HintView obtainView() {
        HintView hintView;
        int size = mHintViewPool.size();
        if (size > 0) {
            hintView = mHintViewPool.remove(size - 1);
        } else {
            hintView = new HintView(mScene, mHintWidth, mHintHeight);
        }
        return hintView;
    }

    private void recycleView(HintView hintView) {
        hintView.reset();
        hintView.removeFromScene();
        if (mRecycleViews) {
            mHintViewPool.add(hintView);
        }
    }
}

/*
 * Shows a desktop page made of a nine-patch backplate, an add-page button centred on it and a
 * touch area sized to the whole view. A button click, a tap or a long press reports this page's
 * index to a selection listener. The touch area is given this view as its touch listener only when
 * a non-null selection listener is set. Both links are dropped again on removal from a parent, on
 * release and on destroy.
 */
package com.midevo.home.desktop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.R;
import com.midevo.home.ui.pageview.PageViewAdapter;
import com.midevo.home.ui.pageview.PageViewSelectionListener;
import com.midevo.home.ui.pageview.PageViewTouchArea;
import com.midevo.home.ui.pageview.PageViewTouchAreaListener;

/**
 * A page view that expands the bounds of the desktop.
 */
public class ExpandBoundsPageView extends BackplatePageView
                                  implements PageViewTouchAreaListener {

    private final PageViewTouchArea mTouchArea;
    /**
     * Null until set and after removal; every callback checks it before reporting the page index.
     */
    private PageViewSelectionListener mSelectionListener;

    public ExpandBoundsPageView(Scene scene, int id, float backplateWidth, float backplateHeight,
                                float backplateTopOffset) {
        super(scene, id, new NinePatchImage(scene, R.drawable.plugin_add_bg));

        mTouchArea = new PageViewTouchArea(getScene());
        mTouchArea.setName("DesktopPageView touch area");
        getContent().addChild(mTouchArea);

        NinePatchImage backplate = getBackplate();
        backplate.setName("Expand bounds page view");
        backplate.setContentSize(backplateWidth, backplateHeight);
        // Shifts the backplate down by the given top offset; the button is centred on the
        // backplate below, so it follows this offset.
        backplate.move(0.0f, backplateTopOffset);

        AddPageButton addPageButton = new AddPageButton(getScene());
        getContent().addChild(addPageButton);
        addPageButton.setListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                if (mSelectionListener != null) {
                    mSelectionListener.onPageViewSelected(getPageIndex());
                }
            }
        });

        // Aligns the button's centre (0.5, 0.5) with the backplate's centre, so it must run after
        // the backplate has been sized and moved.
        Layouter.place(addPageButton, 0.5f, 0.5f, backplate, 0.5f, 0.5f);
    }

    public void setPageViewSelectionListener(PageViewSelectionListener listener) {
        mSelectionListener = listener;
        // Passing null clears the listener but leaves the touch area wired to this view, where the
        // null checks make touches do nothing; removePageViewSelectionListener detaches both.
        if (mSelectionListener != null) {
            mTouchArea.setTouchListener(this);
        }
    }

    public void removePageViewSelectionListener() {
        mSelectionListener = null;
        mTouchArea.setTouchListener(null);
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);

        removePageViewSelectionListener();
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        // Keeps the touch area covering the whole view whenever it is resized.
        mTouchArea.setSize(width, height);
    }

    @Override
    public boolean onLongPress(float x, float y, float rawX, float rawY) {
        if (mSelectionListener != null) {
            mSelectionListener.onPageViewSelected(getPageIndex());
        }
        // The long press is consumed even when no listener is set.
        return true;
    }

    @Override
    public void onClick(float x, float y, float rawX, float rawY) {
        if (mSelectionListener != null) {
            // Report the click through the accessibility framework
            mScene.getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
            mSelectionListener.onPageViewSelected(getPageIndex());
        }
    }

    @Override
    public void onSecondaryClick(float x, float y, float rawX, float rawY) {
    }

    @Override
    public void release(PageViewAdapter pageViewAdapter) {
        super.release(pageViewAdapter);

        // Remove touch listener and touch area.
        mTouchArea.setTouchListener(null);
        // After this the touch area is no longer a child, while the field still refers to it.
        removeChild(mTouchArea);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removePageViewSelectionListener();
    }
}

/*
 * Builds the app tray's action bar: a search button and an options button inside the inherited
 * container, plus a translucent nine-patch search background that starts hidden.
 * updateResourceValues loads the search margin and bar height, and layout sizes the background
 * before the base layout runs, so the horizontal and vertical placement methods see its final
 * size. enterSearchMode and exitSearchMode hide or show the bar and stretch or collapse the
 * background through one shared animation field, cancelling any animation still running. Edit mode
 * only toggles the search button's visibility.
 */
package com.midevo.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.home.DisplayData;
import com.midevo.home.R;
import com.midevo.home.presenter.HomeActionBar;

/**
 * App tray specific action bar
 */
public class AppTrayActionBar extends HomeActionBar {

    /**
     * Entering search expands the background at once and quickly; leaving waits for the dismissal
     * delay and then collapses it more slowly.
     */
    private static final long SEARCH_BUTTON_DECORATION_SUMMON_DURATION = 150;
    private static final long SEARCH_BUTTON_DECORATION_DISMISSAL_DURATION = 250;
    private static final long SEARCH_BUTTON_DECORATION_DISMISSAL_DELAY = 100;

    /**
     * Made visible by the enter animation's start and invisible again at the end of the exit
     * animation.
     */
    private final NinePatchImage mSearchBackground;
    private int mSearchButtonRightMargin;
    private final ActionBarButton mSearchButton;
    /**
     * Holds the single in-flight search decoration animation, replaced on every enter or exit so
     * two animations never drive the background at once.
     */
    private ComponentAnimation mSearchDecorationAnimation;

    public AppTrayActionBar(Scene scene) {
        super(scene);

        mSearchBackground = new NinePatchImage(mScene);
        mSearchBackground.setNinePatchBitmap(R.drawable.apptray_action_bar_search_bg);
        mSearchBackground.setAlpha(0.65f);
        mSearchBackground.setVisible(false);

        // Added to the bar itself rather than the container, yet it is positioned relative to the
        // container during layout.
        addChild(mSearchBackground);

        mSearchButton = new ActionBarButton(mScene, R.drawable.ic_apptray_action_bar_search);
        mSearchButton.setId(R.id.apptray_action_bar_search);
        mSearchButton.setPadding(mActionBarIconHorizontalPadding);
        mContainer.addChild(mSearchButton);

        createOptionsButton(R.menu.apptray_options_menu);
        mOptionsButton.setId(R.id.apptray_action_bar_options);

        setShowAnimationDelay(250);
    }

    @Override
    protected void updateResourceValues() {
        // The base values load first, so the app tray height set below replaces whatever height
        // the base class chose.
        super.updateResourceValues();

        Resources res = mScene.getContext().getResources();
        mSearchButtonRightMargin = res.
                getDimensionPixelSize(R.dimen.apptray_action_bar_search_margin_right);
        mActionBarHeight = res.getDimensionPixelSize(R.dimen.apptray_action_bar_height);
    }

    /**
     * Shows the base popup and then enables or disables the search entry from canUseSearch; a menu
     * without that entry is left unchanged.
     */
    public void showOptionsMenu(Context activityContext, PopupMenu.OnMenuItemClickListener menuItemListener,
            boolean canUseSearch) {
        PopupMenu popup = super.showOptionsMenu(activityContext, menuItemListener);

        Menu menu = popup.getMenu();
        MenuItem item = menu.findItem(R.id.apptray_menu_item_search);
        if (item != null) {
            item.setEnabled(canUseSearch);
        }
    }

    @Override
    public void layout() {
        mContainer.setInnerMargin(mSideMargin, 0, mSideMargin, 0);

        float gridLeftRightDifference = DisplayData.getRightOffset();
        // The background spans the scene minus both side margins and the grid's right offset, e.g.
        // 1080 - 2 * 24 - 0 = 1032.
        float width = mScene.getWidth() - mSideMargin * 2 - gridLeftRightDifference;
        mSearchBackground.setSize(width, mActionBarHeight);

        super.layout();
    }

    @Override
    protected void layoutHorizontalActionBar(float gridLeftRightDifference) {
        setSize(mScene.getWidth() - gridLeftRightDifference, mActionBarHeight);
        mContainer.setSizeToParent();

        float gridMarginY;
        if (gridLeftRightDifference > 0) {
            // Half of the scene width not covered by the grid, expressed as a fraction of the
            // scene width; it is applied only when the grid has a right offset.
            gridMarginY = (mScene.getWidth() - mGridWidth) / mScene.getWidth() / 2;
        } else {
            gridMarginY = 0f;
        }

        // Layouter places by fractions of the reference component, so the pixel margin is divided
        // by the container width.
        float searchButtonRightMarginRelative = mSearchButtonRightMargin / mContainer.getWidth();
        // With the pivot on the right edge, scaling along X grows and shrinks the background
        // toward the buttons on the right.
        mSearchBackground.setPivotPoint(1f, 0.5f);
        Layouter.place(mSearchBackground, 0f, 0.5f, mContainer, 0f, 0.5f,
                2);
        // The options button's right edge is pulled in from the container's right edge by the grid
        // margin plus the search margin, both as fractions.
        Layouter.place(mOptionsButton, 1f, 0.5f, mContainer,
                1f - (gridMarginY + searchButtonRightMarginRelative), 0.5f,
                2);
        Layouter.place(mOptionsMenuAnchorViewWrapper, 1f, 1f, mOptionsButton, 1f, 0f);
        // The search button sits directly to the left of the options button, so the options button
        // must be placed first.
        Layouter.place(mSearchButton, 1f, 0.5f, mOptionsButton, 0f, 0.5f);

        // The right touch padding also covers the container's right inner margin, so taps out to
        // the bar's edge still reach the options button.
        mOptionsButton.setTouchPadding(mActionBarIconHorizontalPadding,
                mActionBarIconHorizontalPadding, mActionBarIconHorizontalPadding +
                        mContainer.getInnerMargin().right, mActionBarIconHorizontalPadding);
        mSearchButton.setTouchPadding(mActionBarIconHorizontalPadding);

        alignMirroringForAssets(mSearchButton);
    }

    @Override
    protected void layoutVerticalActionBar(float gridLeftRightDifference) {
        // In the vertical orientation the bar is exactly as wide as the search button and runs the
        // scene height minus the offset.
        setSize(mSearchButton.getWidth(), mScene.getHeight() - gridLeftRightDifference);
        mContainer.setSizeToParent();

        // The pivot is on the left edge here, the side where the buttons are anchored in this
        // orientation.
        mSearchBackground.setPivotPoint(0f, 0.5f);

        Layouter.place(mSearchBackground, 0f, 0f, mContainer, 0f, 0f, 2);
        Layouter.place(mSearchButton, 0f, 0f, mContainer, 0f, 0f);
        // The options button is centred horizontally just below the search button.
        Layouter.place(mOptionsButton, 0.5f, 0f, mSearchButton, 0.5f, 1f,
                0);
        Layouter.place(mOptionsMenuAnchorViewWrapper, 0f, 1f, mOptionsButton, 0f, 0f);

        mOptionsButton.setTouchPadding(mActionBarIconHorizontalPadding);
        mSearchButton.setTouchPadding(mActionBarIconHorizontalPadding);

        alignMirroringForAssets(mSearchButton);
    }

    public void setSearchButtonListener(ButtonListener listener) {
        mSearchButton.addButtonListener(listener);
    }

    public void exitSearchMode() {
        exitSearchMode(null);
    }

    /**
     * Shows the bar again and collapses the background after the dismissal delay; the optional
     * listener is attached only to this new animation.
     */
    public void exitSearchMode(Animation.Listener listener) {
        show(true);

        if (mSearchDecorationAnimation != null) {
            // Listeners are cleared before the old task is removed, so the caller of an
            // interrupted animation is not notified by it afterwards.
            mSearchDecorationAnimation.clearListeners();
            mScene.removeTask(mSearchDecorationAnimation);
        }

        mSearchDecorationAnimation = new ComponentAnimation(mSearchBackground,
                SEARCH_BUTTON_DECORATION_DISMISSAL_DURATION,
                SEARCH_BUTTON_DECORATION_DISMISSAL_DELAY);

        // Collapses the width to zero around the pivot and hides the background once the animation
        // ends.
        mSearchDecorationAnimation.setScalingX(1f, 0f);
        mSearchDecorationAnimation.setInvisibleOnEnd(true);

        if (listener != null) {
            mSearchDecorationAnimation.addListener(listener);
        }

        mScene.addTask(mSearchDecorationAnimation);
    }

    /**
     * Mirrors exitSearchMode: the bar hides and the background becomes visible at the start, then
     * expands from zero width with no delay.
     */
    public void enterSearchMode(Animation.Listener listener) {
        hide(true);

        if (mSearchDecorationAnimation != null) {
            mSearchDecorationAnimation.clearListeners();
            mScene.removeTask(mSearchDecorationAnimation);
        }

        mSearchDecorationAnimation = new ComponentAnimation(mSearchBackground,
                SEARCH_BUTTON_DECORATION_SUMMON_DURATION, 0);

        mSearchDecorationAnimation.setScalingX(0f, 1f);
        mSearchDecorationAnimation.setVisibleOnStart(true);

        if (listener != null) {
            mSearchDecorationAnimation.addListener(listener);
        }

        mScene.addTask(mSearchDecorationAnimation);
    }

    public void enterEditMode() {
        mSearchButton.setVisible(false);
    }

    public void exitEditMode() {
        mSearchButton.setVisible(true);
    }
}

/*
 * Abstract base for an action bar drawn as a component in a Scene. The constructor reads resources
 * and creates one container child that holds every button, so hiding or showing the bar fades that
 * container as a whole. Subclasses call createOptionsButton and supply the horizontal and vertical
 * layouts; layout() picks one from a resource flag and mirrors the result for right-to-left
 * languages. An options click goes to the registered listener, which can call showOptionsMenu to
 * open a popup anchored to a 1x1 Android view inside the container. hide and show share one
 * animation slot and the mShowing flag.
 */
package com.midevo.home.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleButton;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.grid.Grid;
import com.midevo.home.DisplayData;
import com.midevo.home.R;

public abstract class HomeActionBar extends Component implements Scene.Touchable.Dispatcher {
    protected final Component mContainer;
    protected ActionBarButton mOptionsButton;
    private ActionButtonListener mOptionsButtonListener;
    private ActionButtonListener mBackButtonListener;
    private int mOptionsMenuId;
    /**
     * Delay applies only to the fade-in in show; hide always starts at once.
     */
    private long mShowAnimationDelay;
    /**
     * Read when each ActionBarButton is built; a later resource refresh does not recolour buttons
     * that already exist.
     */
    private int mPressedColor;
    protected float mActionBarHeight;
    protected int mActionBarIconHorizontalPadding;
    protected float mSideMargin;
    protected float mGridWidth;
    /**
     * True when the configuration's layout direction is 1, the right-to-left value.
     */
    protected boolean mRtlLanguage = false;
    private View mOptionsMenuAnchorView;
    protected ViewWrapper mOptionsMenuAnchorViewWrapper;
    private ComponentAnimation mActionBarAnimation;
    /**
     * Starts true, so a first show call does nothing and a first hide call takes effect.
     */
    private boolean mShowing = true;
    private boolean mUseVerticalMode;

    /**
     * Resource values are read before any button exists, so padding and pressed colour are ready
     * when subclasses create buttons.
     */
    public HomeActionBar(Scene scene) {
        super(scene);
        setCameraProjection(2);
        updateResourceValues();

        mContainer = new Component(scene);
        addChild(mContainer);
    }

    /**
     * Must run before showOptionsMenu, which needs both the stored menu id and the anchor view set
     * up here.
     */
    protected void createOptionsButton(int optionsMenuId) {
        mOptionsMenuId = optionsMenuId;

        mOptionsButton = new ActionBarButton(mScene, R.drawable.action_bar_options_menu_selector);
        mOptionsButton.setPadding(mActionBarIconHorizontalPadding);
        // The listener is looked up at click time, so setOptionsButtonListener may be called
        // before or after this.
        mOptionsButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                if (mOptionsButtonListener != null) {
                    mOptionsButtonListener.onClick();
                }
            }
        });
        mContainer.addChild(mOptionsButton);

        // PopupMenu needs a real Android View to anchor to; this 1x1 frame is wrapped as a
        // component so it can be placed within the bar.
        mOptionsMenuAnchorView = new FrameLayout(mScene.getContext());
        mOptionsMenuAnchorView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        mOptionsMenuAnchorView.setMinimumWidth(1);
        mOptionsMenuAnchorView.setMinimumHeight(1);

        mOptionsMenuAnchorViewWrapper = new ViewWrapper(mScene, mOptionsMenuAnchorView);
        mOptionsMenuAnchorViewWrapper.setSize(1, 1);
        mOptionsMenuAnchorViewWrapper.setAutoUpdateViewBounds(true);
        mOptionsMenuAnchorViewWrapper.setVisible(true);
        mContainer.addChild(mOptionsMenuAnchorViewWrapper); // Add it to
                                                            // container in
                                                            // order to let it
                                                            // hide with it
    }

    /**
     * Layout is redone each time the bar is attached to a parent.
     */
    @Override
    public void onAddedTo(Component parent) {
        layout();
    }

    /**
     * Grid width is cell width times column count, e.g. 4 columns of 120 px give 480. Resources
     * are re-read, but layout is not rerun here.
     */
    public void updateConfiguration(Grid grid) {
        mGridWidth = grid.getCellWidth() * grid.getNumCols();
        updateResourceValues();
    }

    protected void updateResourceValues() {
        Resources res = mScene.getContext().getResources();
        mActionBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);
        mSideMargin = res.getDimensionPixelSize(R.dimen.action_bar_side_margin);
        mActionBarIconHorizontalPadding = res
                .getDimensionPixelSize(R.dimen.action_bar_icon_horizontal_padding);
        mPressedColor = res.getColor(R.color.accent_30);
        mUseVerticalMode = res.getBoolean(R.bool.use_vertical_action_bar);
        // Direction is re-read on every refresh, so a language change takes effect at the next
        // layout.
        mRtlLanguage = res.getConfiguration().getLayoutDirection() == 1;
    }

    /**
     * Vertical mode passes the sum of the top and bottom display offsets as the side panel width;
     * horizontal mode passes the right offset.
     */
    public void layout() {
        if (mUseVerticalMode) {
            layoutVerticalActionBar(DisplayData.getTopOffset() + DisplayData.getBottomOffset());
        } else {
            layoutHorizontalActionBar(DisplayData.getRightOffset());
        }

        // Mirroring runs after the subclass layout so it flips the positions that layout has just
        // set.
        if (mRtlLanguage) {
            mContainer.mirrorLayout();
        }
    }

    /**
     * Flips only the X scaling in right-to-left mode and keeps Y, e.g. scaling (1, 1) becomes (-1,
     * 1).
     */
    protected void alignMirroringForAssets(Component... components) {
        float scalingX = mRtlLanguage ? -1f : 1f;
        for (Component comp : components) {
            comp.setScaling(scalingX, comp.getScalingY());
        }
    }

    public void setOptionsButtonListener(ActionButtonListener listener) {
        mOptionsButtonListener = listener;
    }

    public void setBackButtonListener(ActionButtonListener listener) {
        mBackButtonListener = listener;
    }

    /**
     * The menu resource given to createOptionsButton is inflated again on every call; the popup is
     * returned so the caller can dismiss it.
     */
    public PopupMenu showOptionsMenu(Context context,
            PopupMenu.OnMenuItemClickListener menuItemClickListener) {
        PopupMenu popupMenu = new PopupMenu(context, mOptionsMenuAnchorView);
        popupMenu.setOnMenuItemClickListener(menuItemClickListener);
        popupMenu.inflate(mOptionsMenuId);
        popupMenu.show();

        // Redraw the scene once the popup menu is shown.
        mScene.invalidate();
        return popupMenu;
    }

    /**
     * Does nothing when already hidden. A running show or hide animation is removed first so two
     * fades never act on the container at once.
     */
    public void hide(boolean animated) {
        if (mShowing) {
            if (mActionBarAnimation != null) {
                mScene.removeTask(mActionBarAnimation);
                mActionBarAnimation = null;
            }
            if (animated) {
                // Fades descendant alpha from 1 to 0 and makes the container invisible at the end;
                // the third argument is 0 here, while show passes its configured delay in that
                // place.
                mActionBarAnimation = new ComponentAnimation(mContainer, 200, 0);
                mActionBarAnimation.setDescendantAlpha(1f, 0f);
                mActionBarAnimation.setInvisibleOnEnd(true);
                mScene.addTask(mActionBarAnimation);
            } else {
                // Only visibility changes; alpha is left as it was, which is why show resets alpha
                // to 1.
                mContainer.setVisible(false);
            }
            // The flag flips at once, not when the fade ends, so a show during a fade-out cancels
            // it and fades back in.
            mShowing = false;
        }
    }

    public void show(boolean animated) {
        if (!mShowing) {
            if (mActionBarAnimation != null) {
                mScene.removeTask(mActionBarAnimation);
                mActionBarAnimation = null;
            }
            if (animated) {
                mActionBarAnimation = new ComponentAnimation(mContainer, 200, mShowAnimationDelay);
                mActionBarAnimation.setDescendantAlpha(0f, 1f);
                mActionBarAnimation.setVisibleOnStart(true);
                mScene.addTask(mActionBarAnimation);
            } else {
                // An interrupted fade can leave partial alpha, so the non-animated path restores
                // full alpha before showing.
                mContainer.setDescendantAlpha(1f);
                mContainer.setVisible(true);
            }
            mShowing = true;
        }
    }

    protected void setShowAnimationDelay(long delayInMillis) {
        mShowAnimationDelay = delayInMillis;
    }

    /**
     * Touch and hover events go to the children so the button components receive them.
     */
    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        return mScene.dispatchTouchEventToChildren(this, event);
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        return mScene.dispatchHoverEventToChildren(this, event);
    }

    /**
     * The argument is the side panel width computed in layout().
     */
    protected abstract void layoutHorizontalActionBar(float sidePanelWidth);

    protected abstract void layoutVerticalActionBar(float sidePanelWidth);

    /**
     * An icon with an accessible button laid over it at the same size; while pressed, a filled
     * circle in the pressed colour is drawn.
     */
    protected class ActionBarButton extends Component {

        private final Image mIcon;
        private final AccessibleButton mButton;

        public ActionBarButton(Scene scene, int drawableId) {
            super(scene);
            prepareForDrawing();
            Paint paint = getPaint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(false);
            paint.setColor(mPressedColor);
            paint.setStyle(Paint.Style.FILL);

            mButton = new AccessibleButton(scene) {

                @Override
                public void onPress(float x, float y) {
                    // Invalidating on press and release makes onDraw run again, so the pressed
                    // circle appears and then goes away.
                    mScene.invalidateComponent(ActionBarButton.this);
                }

                @Override
                public void onRelease(float x, float y) {
                    mScene.invalidateComponent(ActionBarButton.this);
                }
            };
            mIcon = new Image(mScene, drawableId);
            addChild(mIcon);
            addChild(mButton);
            // The bar button takes the icon's size, and the setSize override passes that size on
            // to the inner button.
            setSizeTo(mIcon);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mButton.isPressed()) {
                // Centred at half of getWidth(1) and getHeight(1), with radius 0.9 times the
                // width, e.g. about 43 px for a 48 px wide button.
                canvas.drawCircle(getWidth(1) / 2f, getHeight(1) / 2f, getWidth() * 0.9f,
                        getPaint());
            }
        }

        /**
         * Keeps the touch area the same size as the drawn button when the size changes later.
         */
        @Override
        public void setSize(float width, float height) {
            super.setSize(width, height);
            mButton.setSize(width, height);
        }

        /**
         * Touch padding goes to the inner button, which is the part that receives touches.
         */
        public void setTouchPadding(float left, float top, float right, float bottom) {
            mButton.setTouchPadding(left, top, right, bottom);
        }

        public void setTouchPadding(float padding) {
            mButton.setTouchPadding(padding);
        }

        public void addButtonListener(ButtonListener listener) {
            mButton.addButtonListener(listener);
        }
    }

    /**
     * Callback for an action bar button click; it carries no position or button reference.
     */
    public interface ActionButtonListener {
        void onClick();
    }
}

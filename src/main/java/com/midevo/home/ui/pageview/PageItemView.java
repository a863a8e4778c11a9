/*
 * Base view for an item placed on a page. It owns a full-size blocking touch area and an
 * accessible button child, and turns the button's press, release, cancel, click and long-press
 * callbacks into a recyclable click animation and into calls on the item listener. The click
 * animation drives setClickAlpha, which swaps the colour filter, and clears its own reference
 * through onClickAnimationFinish. A five-state lifecycle is moved only by the final
 * create-to-destroy methods, which call the overridable hooks in order. A separate component
 * animation runs as a scene task and is forgotten when it finishes.
 */
package com.midevo.home.ui.pageview;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.components.accessibility.AccessibleButton;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.util.Animation;
import com.midevo.home.data.Item;
import com.midevo.home.presenter.view.ClickAnimation;
import com.midevo.home.presenter.view.ClickColorFilterCache;
import com.midevo.home.presenter.view.HomeAccessibleButton;

public abstract class PageItemView extends Component implements KeyboardFocusManager.Focusable,
        Animation.Listener, ClickAnimation.ClickAnimationView {

    /**
     * Resize limits reported by subclasses; the minimum spans start at one cell in each direction
     * and the mode at zero.
     */
    public static class ResizeInfo {
        public int mode;
        public int minSpanX;
        public int minSpanY;

        {
            minSpanX = 1;
            minSpanY = 1;
        }

    }

    /**
     * Lifecycle state: 0 none, 1 created, 2 started, 3 resumed, 4 focused. Only the final
     * lifecycle methods below change it, each stepping through the states in order.
     */
    private int mLifeCycleState = 0;

    private final Item mItem;

    /**
     * Boolean to control if click interactions should be animated.
     */
    private boolean mAnimateClick;

    /**
     * Keeps the view pressed after a click until it is cleared.
     */
    private boolean mStayPressed;

    /**
     * Listener that is notified when the view is clicked or long pressed.
     */
    private final PageItemViewListener mPageItemViewListener;

    private final TouchArea mBlockingArea;

    private final HomeAccessibleButton mButton;

    /**
     * Current press, release or cancel animation, or null; it is cancelled and recycled before a
     * new one replaces it.
     */
    private ClickAnimation mClickAnim;

    /**
     * The last alpha value used for click animation.
     */
    private int mClickAlpha;

    /**
     * Animation started through startAnimation and run as a scene task; set back to null when it
     * finishes or is cancelled.
     */
    private ComponentAnimation mAnimation;

    // Color filter restored when the click animation alpha returns to zero.
    protected ColorFilter mColorFilter;

    public PageItemView(Scene scene, Item item, PageItemViewListener pageItemViewListener) {
        super(scene);
        mItem = item;
        mPageItemViewListener = pageItemViewListener;
        mAnimateClick = true;
        setCullingEnabled(true);

        // Returns true for any touch or hover inside its bounds, whatever the phase.
        mBlockingArea = new TouchArea(scene) {

            @Override
            public boolean onTouch(int phase, boolean inside, float localX, float localY,
                    MotionEvent sourceEvent) {
                return inside;
            }

            @Override
            public boolean onHover(int phase, boolean inside, float localX, float localY,
                    MotionEvent sourceEvent) {
                return inside;
            }
        };
        addChild(mBlockingArea);
        mBlockingArea.setName("PageItemView blocking area");

        // Press, release and cancel only drive the click animation, and only while click animation
        // is enabled; click and long press always reach the listener.
        mButton = new HomeAccessibleButton(scene) {

            @Override
            public void onPress() {
                if (mAnimateClick) {
                    animatePress();
                }
            }

            @Override
            public void onRelease() {
                if (mAnimateClick) {
                    animateRelease();
                }
            }

            @Override
            public void onCancel() {
                if (mAnimateClick) {
                    animateCancel();
                }
            }

            @Override
            public void onClick(float localX, float localY) {
                doClick();
                // The button does not release itself on click, so the release animation is started
                // here. If the view should stay pressed, the pressed look remains until
                // setStayPressed(false) clears it.
                if (mAnimateClick && !mStayPressed) {
                    animateRelease();
                }
            }

            @Override
            public void onLongPress(float localX, float localY) {
                doLongPress(localX, localY);
            }
        };
        mButton.setName("PageItemViewButton");
        // Long press releases the button but click does not, and the button starts out not
        // consuming touch events; setTouchable changes that flag later.
        mButton.setLongPressEnabled(true);
        mButton.setReleaseOnLongPress(true);
        mButton.setReleaseOnClick(false);
        mButton.setConsumeTouchEvents(false);

        // Both children are kept out of keyboard focus; the view itself is the focusable target
        // and forwards focus events to the button.
        mBlockingArea.setProperty("KeyboardFocusManager.NotFocusable");
        mButton.setProperty("KeyboardFocusManager.NotFocusable");

        addChild(mButton);
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager source, int event, Component focus,
            int fromDirection) {
        // Forwards the focus event to the button and returns its result, or true when there is no
        // button.
        return mButton != null ?
                mButton.onKeyboardFocusEvent(source, event, focus, fromDirection) : true;
    }

    public void setAnimateClick(boolean animateClick) {
        mAnimateClick = animateClick;
    }

    public void setStayPressed(boolean stayPressed) {
        // Only a change has any effect. Turning it off cancels any running click animation and
        // resets the click alpha to zero, which restores mColorFilter.
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;
            if (!stayPressed) {
                clearClickAnimation();
            }
        }
    }


    public void setClickSound(boolean allow) {
        mButton.setClickSoundEnabled(allow);
    }

    public void setTouchable(boolean touchable) {
        mButton.setConsumeTouchEvents(!touchable);
    }

    public void setTouchEnabled(boolean enable) {
        mButton.setTouchEnabled(enable);
    }

    public Item getItem() {
        return mItem;
    }

    public AccessibleButton getButton() {
        return mButton;
    }

    public TouchArea getBlockingArea() {
        return mBlockingArea;
    }

    public boolean isDraggable() {
        // All PageItemViews should be draggable by default.
        return true;
    }

    public boolean isResizable() {
        return false;
    }

    public boolean supportResizing() {
        return false;
    }

    public ResizeInfo getResizeInfo() {
        return null;
    }

    public Rect getDefaultPadding() {
        return new Rect();
    }

    /**
     * Sets the size first, which also resizes both children, then lets the subclass lay out its
     * content at the same size.
     */
    public final void layout(int width, int height) {
        setSize(width, height);
        onLayout(width, height);
    }

    // Keeps the blocking area and the button the same size as the view.
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBlockingArea.setSize(width, height);
        mButton.setSize(width, height);
    }

    public abstract void onLayout(int width, int height);

    public void addDeleteBadge() {
    }

    public void removeDeleteBadge() {
    }

    /**
     * Each animation starter first cancels and recycles the previous animation, then obtains a new
     * one bound to this view and starts it.
     */
    protected void animatePress() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainPressAnimation(this);
        mClickAnim.start();
    }

    protected void animateRelease() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainReleaseAnimation(this);
        mClickAnim.start();
    }

    private void animateCancel() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainCancelAnimation(this);
        mClickAnim.start();
    }

    /**
     * Drops any running animation and puts the unpressed look back at once instead of animating
     * it.
     */
    protected void clearClickAnimation() {
        removeClickAnimation();
        setClickAlpha(0);
        invalidate();
    }

    private void removeClickAnimation() {
        if (mClickAnim != null) {
            mClickAnim.cancel();
            mClickAnim.recycle();
            mClickAnim = null;
        }
    }

    protected void setClickColorFilter(ColorFilter filter) {
        // Subclasses can override to apply their click effect.
    }

    /**
     * Called when the click animation ends by itself; the animation is recycled and forgotten, so
     * removeClickAnimation will not touch it again.
     */
    @Override
    public void onClickAnimationFinish() {
        mClickAnim.recycle();
        mClickAnim = null;
    }

    @Override
    public void setClickAlpha(int alpha) {
        // Only a change of alpha swaps the filter. Any positive alpha uses the cached filter for
        // that value; for example, 120 uses the filter cached for 120. Zero or below hands back
        // mColorFilter.
        if (mClickAlpha != alpha) {
            mClickAlpha = alpha;
            if (alpha > 0) {
                setClickColorFilter(ClickColorFilterCache.getColorFilter(alpha));
            } else {
                setClickColorFilter(mColorFilter);
            }
        }
    }

    @Override
    public int getClickAlpha() {
        return mClickAlpha;
    }

    @Override
    public void invalidate() {
        mScene.invalidateComponent(this);
    }

    public void addUnavailableBadge() {
    }

    public void removeUnavailableBadge() {
    }

    public void onResizeLayout(int resizeCellHSpan, int resizeCellVSpan) {
    }

    /**
     * Click and long press go straight to the listener given at construction, so that listener
     * must not be null.
     */
    protected void doClick() {
        mPageItemViewListener.onClicked(this);
    }

    protected void doLongPress(float localX, float localY) {
        mPageItemViewListener.onLongPress(this, localX, localY);
    }

    /**
     * Subclasses override doHandleClick to implement.
     */
    public final boolean handleClick(Context callerContext) {
        // The base doHandleClick returns false until a subclass overrides it.
        return doHandleClick(callerContext);
    }

    protected boolean doHandleClick(Context callerContext) {
        return false;
    }

    /**
     * Calls onCreate.
     */
    public final boolean create() {
        // Runs onCreate only from state 0 and returns whether it did.
        if (mLifeCycleState < 1) {
            onCreate();
            mLifeCycleState = 1;
            return true;
        }
        return false;
    }

    /**
     * Calls onStart.
     */
    public final boolean start() {
        // Climbs to started, creating a view in state 0 first. Returns true if any hook ran, and
        // false if the view was already started or further.
        boolean stateChanged = false;

        if (mLifeCycleState < 1) {
            stateChanged = create();
        }
        if (mLifeCycleState < 2) {
            onStart();
            mLifeCycleState = 2;
            stateChanged = true;
        }

        return stateChanged;
    }

    /**
     * Calls onResume.
     */
    public final boolean resume() {
        // Resume and focus both bring the view up through every missing earlier state first.
        // Example: focus() on a new view runs onCreate, onStart, onResume and onFocus and ends in
        // state 4; a second focus() runs nothing and returns false.
        if (mLifeCycleState < 2) {
            start();
        }
        if (mLifeCycleState < 3) {
            onResume();
            mLifeCycleState = 3;
            return true;
        }
        return false;
    }

    /**
     * Calls onFocus.
     */
    public final boolean focus() {
        if (mLifeCycleState < 3) {
            resume();
        }
        if (mLifeCycleState < 4) {
            onFocus();
            mLifeCycleState = 4;
            return true;
        }
        return false;
    }

    public final boolean defocus() {
        // Only a focused view is defocused, and it drops back to resumed.
        if (mLifeCycleState == 4) {
            onDefocus();
            mLifeCycleState = 3;
            return true;
        }
        return false;
    }

    /**
     * Calls onPause.
     */
    public final boolean pause() {
        // Going down mirrors going up: a focused view is defocused first, then any state of 3 or
        // more runs onPause and becomes 2. Example: stop() on a focused view runs onDefocus,
        // onPause and onStop and ends in state 1.
        if (mLifeCycleState >= 4) {
            defocus();
        }
        if (mLifeCycleState >= 3) {
            onPause();
            mLifeCycleState = 2;
            return true;
        }
        return false;
    }

    /**
     * Calls onStop.
     */
    public final boolean stop() {
        boolean stateChanged = false;

        if (mLifeCycleState >= 3) {
            pause();
        }
        if (mLifeCycleState >= 2) {
            onStop();
            mLifeCycleState = 1;
            stateChanged = true;
        }

        return stateChanged;
    }

    /**
     * Calls onDestroy.
     */
    public final boolean destroy() {
        // Unwinds the whole lifecycle to 0, running each hook on the way, and returns false for a
        // view that was never created.
        boolean stateChanged = false;

        if (mLifeCycleState >= 2) {
            stop();
        }
        if (mLifeCycleState >= 1) {
            onDestroy();
            mLifeCycleState = 0;
            stateChanged = true;
        }

        return stateChanged;
    }

    /**
     * Calls onDestroy, onRelease and then sets lifecycle state to NONE.
     */
    public final void release() {
        // destroy leaves the state at 0. onRelease then runs even for a view that was never
        // created, and the state is set to 0 again after the hook.
        destroy();
        onRelease();
        mLifeCycleState = 0;
    }

    /**
     * Calls onDestroy, onRemove and then sets lifecycle state to NONE.
     */
    public final void remove() {
        destroy();
        onRemove();
        mLifeCycleState = 0;
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onFocus() {
    }

    public void onDefocus() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onRemove() {
    }

    /**
     * The only lifecycle hook that subclasses must implement.
     */
    public abstract void onRelease();

    public int getLifeCycleState() {
        return mLifeCycleState;
    }

    /**
     * Runs the callback that belongs to the current lifecycle state again.
     */
    protected void updateLifecycleState() {
        // Reruns only the hook of the current state, not the hooks before it, and leaves the state
        // unchanged; a state outside 0 to 4 throws.
        switch (mLifeCycleState) {
            case 0:
                break;
            case 1:
                onCreate();
                break;
            case 2:
                onStart();
                break;
            case 3:
                onResume();
                break;
            case 4:
                onFocus();
                break;
            default:
                throw new IllegalArgumentException("Unknown lifecycle state " + mLifeCycleState);
        }
    }

    public void startAnimation(ComponentAnimation animation) {
        // Replaces any animation still queued as a scene task, then registers this view as
        // listener so that onFinish clears the reference.
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
        }
        mAnimation = animation;
        mAnimation.addListener(this);
        mScene.addTask(mAnimation);
    }

    public void cancelAnimation() {
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
            mAnimation = null;
        }
    }

    @Override
    public void onStart(Animation animation) {
        // Ignore
    }

    @Override
    public void onFinish(Animation animation) {
        mAnimation = null;
    }

    /**
     * Gets the bounds of this view from its world position and size.
     */
    public Rect getSourceBounds() {

        // Left and top are the world position plus the local offset of the 0.0 point. The float
        // edges are cast to int, which truncates: left 10.7 with width 50 gives a left of 10 and a
        // right of 60.
        float left = getWorldX() + getPointX(0.0f);
        float top = getWorldY() + getPointY(0.0f);

        return new Rect((int) left, (int) top, (int) (left + getWidth()), (int) (top + getHeight()));
    }
}

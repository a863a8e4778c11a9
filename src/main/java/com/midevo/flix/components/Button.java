package com.midevo.flix.components;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Button receives and dispatches user input events to registered listeners.
 */
public class Button extends TouchArea {
    /**
     * Determines when the button is released while the finger is dragged.
     * @see #setReleaseOnDrag(int)
     */
    protected int mReleaseOnDrag;
    /**
     * A flag that indicates that this button should be released when the user is
     * long-pressing it.
     */
    protected boolean mReleaseOnLongPress;
    /**
     * A flag that indicates that this button should be released when it is
     * clicked.
     */
    protected boolean mReleaseOnClick;

    protected MotionEvent mSourceEvent;
    protected boolean mPressed;
    protected boolean mDragged;
    protected boolean mConsumeEvents;

    protected ArrayList<ButtonListener> mButtonListeners;

    public Button(Scene scene) {
        super(scene);
        init();
    }

    public Button(Scene scene, float width, float height) {
        super(scene);
        setSize(width, height);
        init();
    }

    private void init() {
        // The button sets its own defaults, overriding the TouchArea ones: release on click,
        // release on long press, release on any drag, and consume touches.
        setTouchSlop(-1);
        setReleaseOnClick(true);
        setReleaseOnLongPress(true);
        setReleaseOnDrag(0);
        setConsumeTouchEvents(true);
    }

    /**
     * Determines whether this button is released at time of clicking. If true, the
     * {@link #onRelease(float, float)} event is fired before the {@link #onClick(float, float)}
     * event. The default value is true.
     *
     * @param releaseOnClick flag determining whether the button should
     *            be released at time of clicking or not.
     */
    public void setReleaseOnClick(boolean releaseOnClick) {
        mReleaseOnClick = releaseOnClick;
    }

    /**
     * Sets the flag for determining if the button will be released instantly
     * after a long press event.
     *
     * @param releaseOnLongPress flag determining whether the button should
     *            be released instantly after a long press or not.
     * @see #setReleaseOnDrag(int)
     */
    public void setReleaseOnLongPress(boolean releaseOnLongPress) {
        mReleaseOnLongPress = releaseOnLongPress;
    }

    /**
     * Determines when the button should be released while the finger is dragged.
     * <p>With {@code 0}, the default, the button is released as soon as the finger
     * is dragged.</p>
     * <p>With {@code 1}, the button is not released as long as the finger stays within
     * the {@link TouchArea#setTouchSlop(int)} bounds of the button, and touch dragging
     * is tracked.</p>
     *
     * @param when the conditions for the button to be released.
     * @see #setReleaseOnLongPress(boolean)
     */
    public void setReleaseOnDrag(int when) {
        this.mReleaseOnDrag = when;
        // Mode 1 needs drag tracking so slop-exit events (case 5) arrive. Other values leave
        // tracking unchanged.
        if (this.mReleaseOnDrag == 1) {
            setTrackTouchDragging(true);
        }
    }

    /**
     * Configure the flag that determines if the button should consume the touch events.
     *
     * @param flag passing {@code true} will enable the button to consume the touch events
     *            inside its area. Otherwise the event is passed on to any component behind.
     */
    public void setConsumeTouchEvents(boolean flag) {
        this.mConsumeEvents = flag;
    }

    public void addButtonListener(ButtonListener listener) {
        if (this.mButtonListeners == null) {
            this.mButtonListeners = new ArrayList<ButtonListener>();
        }
        mButtonListeners.add(listener);
    }

    public void removeButtonListener(ButtonListener listener) {
        if (this.mButtonListeners != null) {
            mButtonListeners.remove(listener);
        }
    }

    @Override
    public boolean onTouch(int event, boolean insideArea, float x, float y,
            MotionEvent sourceEvent) {
        // The source event is exposed to callbacks only while the event is being dispatched and is
        // cleared afterwards.
        this.mSourceEvent = sourceEvent;
        switch (event) {
            case 0:
                //  Click: release first if the button should be released on click
                if (mReleaseOnClick) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                }
                click(mLocalLatest[0], mLocalLatest[1]);
                break;
            case 1:
                // A press is recorded only when the touch starts inside the area.
                if (insideArea) {
                    press(mLocalLatest[0], mLocalLatest[1]);
                }
                break;
            case 2:
                drag(mLocalLatest[0], mLocalLatest[1]);
                //  Determine if the button should release it or continue with its pressed state
                if (mReleaseOnDrag == 0) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                    abortTouchGesture();
                }
                break;
            case 5:
                //  Release once the finger has left the touch slop
                if (mReleaseOnDrag == 1 && !isWithinTouchSlop()) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                    abortTouchGesture();
                }
                break;
            case 4:
                // When the long press releases the button, release is delivered before longPress.
                if (mReleaseOnLongPress) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                    abortTouchGesture();
                }
                longPress(mLocalLatest[0], mLocalLatest[1]);
                break;
            // Releases only a button that is still pressed, so it is never released twice.
            case 15:
                if (this.mPressed) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                }
                break;
            default:
                break;
        }
        this.mSourceEvent = null;
        // Events outside the area are never consumed, even with consuming turned on.
        return insideArea && this.mConsumeEvents;
    }

    @Override
    public boolean onHover(int event, boolean insideArea, float x, float y,
            MotionEvent sourceEvent) {
        this.mSourceEvent = sourceEvent;
        switch (event) {
            case 17:
                hoverEnter();
                break;
            case 16:
                hoverExit();
                break;
            default:
                break;
        }
        this.mSourceEvent = null;
        return insideArea && this.mConsumeEvents;
    }

    public void press(float localX, float localY) {
        this.mPressed = true;
        // Each press resets the drag flag, so every new gesture can dispatch one drag.
        this.mDragged = false;
        onPress(localX, localY);
        for (ButtonListener listener : copyOfListeners()) {
            listener.onPress(this, localX, localY);
        }
    }

    public void release(float localX, float localY) {
        this.mPressed = false;
        onRelease(localX, localY);
        for (ButtonListener listener : copyOfListeners()) {
            listener.onRelease(this, localX, localY);
        }
    }

    public void click(float localX, float localY) {
        onClick(localX, localY);
        for (ButtonListener listener : copyOfListeners()) {
            listener.onClick(this, localX, localY);
        }
    }

    /** Listeners are dispatched from a copy, so a listener may remove itself during the callback. */
    private List<ButtonListener> copyOfListeners() {
        return mButtonListeners != null ? new ArrayList<ButtonListener>(mButtonListeners)
                : Collections.<ButtonListener>emptyList();
    }

    public void longPress(float localX, float localY) {
        onLongPress(localX, localY);
        int nbrListeners = this.mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onLongPress(this, localX, localY);
        }
    }

    public void drag(float localX, float localY) {
        // Only the first drag after a press is dispatched; later moves are ignored until the next
        // press.
        if (!this.mDragged) {
            // Only the first drag of a gesture is dispatched
            this.mDragged = true;
            onDrag(localX, localY);
            int nbrListeners = this.mButtonListeners != null ? mButtonListeners.size() : 0;
            for (int i = 0; i < nbrListeners; i++) {
                mButtonListeners.get(i).onDrag(this, localX, localY);
            }
        }
    }

    public void hoverEnter() {
        onHoverEnter();
        int nbrListeners = this.mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onHoverEnter(this);
        }
    }

    public void hoverExit() {
        onHoverExit();
        int nbrListeners = this.mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onHoverExit(this);
        }
    }

    public boolean isPressed() {
        return this.mPressed;
    }

    /**
     * Override this method to implement button press behaviour.
     * This method is called before the button listeners onPress() callbacks.
     */
    public void onPress(float x, float y) {
    }

    /**
     * Override this method to implement button release behaviour.
     * This method is called before the button listeners onRelease() callbacks.
     */
    public void onRelease(float localX, float localY) {
    }

    /**
     * Override this method to implement the behaviour for when the button is clicked.
     * This method is called before the button listeners onClick() callbacks.
     */
    public void onClick(float x, float y) {
    }

    /**
     * Override this method to implement the behaviour for when the button is long pressed.
     * This method is called before the button listeners onLongPress() callbacks.
     */
    public void onLongPress(float localX, float localY) {
    }

    /**
     * Override this method to implement the behaviour for when the button is dragged/moved.
     * This method is called before the button listeners onDrag() callbacks.
     */
    public void onDrag(float localX, float localY) {
    }

    /**
     * Override this method to implement the behaviour for when the mouse pointer enters the
     * surface of the button.
     * This method is called before the button listeners onHoverEnter() callbacks.
     */
    public void onHoverEnter() {
    }

    /**
     * Override this method to implement the behaviour for when the mouse pointer exits the
     * surface of the button.
     * This method is called before the button listeners onHoverExit() callbacks.
     */
    public void onHoverExit() {
    }

}

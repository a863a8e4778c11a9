package com.midevo.flix.components;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.midevo.flix.debug.Logx;

import java.util.ArrayList;

/**
 * Provides a touched state to subclasses and handles touch events, which are passed on to listeners.
 */
public class TouchArea extends Component implements Scene.Touchable {

    protected boolean mTouchEnabled;

    protected ArrayList<Listener> mTouchAreaListeners;

    protected float mPadLeft;
    protected float mPadTop;
    protected float mPadRight;
    protected float mPadBottom;

    protected int mTouchSlopSq;
    protected long mLongPressDelay;
    protected LongPressRunnable mLongPressRunnable;
    protected boolean mLongPressEnabled;
    protected boolean mLongPressing;

    protected float mPressedX;
    protected float mPressedY;
    protected float mPreviousX;
    protected float mPreviousY;
    protected float mCurrentX;
    protected float mCurrentY;

    protected boolean mTrackTouchFromOutside;
    protected boolean mTrackDragging;

    protected boolean mHandlingEvents;
    protected boolean mTouchingInside;
    protected boolean mHoveringInside;
    protected boolean mWithinTouchSlop;

    protected float[] mLocalLatest;
    protected float[] mTempFloats;

    /**
     * Constructs a new {@link TouchArea} that keeps its transform matrix updated, so matrix
     * transformations and touch coordinates can be used together.
     * 
     * @param scene The scene that this {@link Component} should be attached to.
     */
    public TouchArea(final Scene scene) {
        super(scene);
        init(scene);
    }

    /**
     * Constructs a new {@link TouchArea} that keeps its transform matrix updated, so matrix
     * transformations and touch coordinates can be used together.
     * 
     * @param scene The scene that this {@link Component} should be attached to.
     * @param width The width of this component.
     * @param height The height of this component.
     */
    public TouchArea(final Scene scene, float width, float height) {
        super(scene);
        setSize(width, height);
        init(scene);
    }

    private void init(final Scene scene) {
        mLocalLatest = new float[2];

        setTouchEnabled(true);
        // These run in the constructor after super, so setTouchSlop needs mScene already assigned
        // to resolve the device slop.
        setTouchSlop(-1);
        setLongPressDelay(-1);
        setKeepUpdatedTransformMatrix(true);

        prepareForDrawing();
    }

    public final void setTouchEnabled(final boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Sets the padding between the touch target area and the draw area. Positive values make the
     * touch target area larger than the drawing area. This is applied to all four sides of the
     * drawing area because only one padding parameter was given.
     * 
     * @param padding Amount of padding to drawing area in pixels.
     * @see #setTouchPadding(float, float, float, float)
     */
    public final void setTouchPadding(final float padding) {
        setTouchPadding(padding, padding, padding, padding);
    }

    /**
     * Sets the padding between the touch target area and the draw area. Positive values make the
     * touch target area larger than the drawing area.
     * 
     * @param padLeft Amount of padding to drawing area's left side in pixels.
     * @param padTop Amount of padding drawing area's top side in pixels.
     * @param padRight Amount of padding drawing area's right side in pixels.
     * @param padBottom Amount of padding drawing area's bottom side in pixels.
     */
    public final void setTouchPadding(final float padLeft, float padTop, float padRight, float padBottom) {
        mPadLeft = padLeft;
        mPadTop = padTop;
        mPadRight = padRight;
        mPadBottom = padBottom;
    }

    /**
     * Sets the size of the touch slop. Defaults to device specific scaled touch slop, if not set
     * (by passing value <code>-1</code>).
     * 
     * @param touchSlop Allowed size for movement in pixels for tap not to turn into a move gesture.
     *            If set to <code>-1</code>, a scaled touch slop value from device configuration will
     *            be used.
     */
    public final void setTouchSlop(int touchSlop) {
        // Without a scene or context, -1 stays negative and is stored as a slop of 0, so any
        // movement leaves the slop.
        if (touchSlop == -1 && mScene != null && mScene.getContext() != null) {
            touchSlop = ViewConfiguration.get(mScene.getContext()).getScaledTouchSlop();
        }
        // touch slop value is saved internally as squared. All touch events have squared distance
        // to origin as well so faster distance comparison can be done.
        mTouchSlopSq = touchSlop < 0 ? 0 : (touchSlop * touchSlop);
    }

    public final void setLongPressEnabled(final boolean enabled) {
        if (enabled != mLongPressEnabled) {
            if (!enabled) {
                cancelLongPress();
            }
            mLongPressEnabled = enabled;
            // Disabling drops the runnable after cancelling, so a posted callback is removed
            // before its reference is lost.
            mLongPressRunnable = enabled ? new LongPressRunnable() : null;
        }
    }

    /**
     * Sets the amount of time that the user must press down in order for a long press event to
     * trigger.
     * 
     * @param delay Long press threshold in milliseconds. If set to <code>-1</code>, default system
     *            value will be used.
     */
    public final void setLongPressDelay(final long delay) {
        mLongPressDelay = delay;
    }

    /**
     * @param trackFromOutside When <code>true</code>, touch events are always tracked, even if
     *            down-event takes place outside of this {@link TouchArea}.
     */
    public final void setTrackTouchFromOutside(final boolean trackFromOutside) {
        mTrackTouchFromOutside = trackFromOutside;
    }

    /**
     * Sets whether or not touch is tracked over this component's boundaries. This means that if
     * dragging moves out of the component area, or back inside it while the touch is still held,
     * the callbacks are notified of the crossing.
     * 
     * @param trackDragging <code>true</code> to track dragging over the boundaries.
     */
    public final void setTrackTouchDragging(final boolean trackDragging) {
        mTrackDragging = trackDragging;
    }

    /**
     * Checks whether the touch area is currently touched. Paddings are taken into account.
     * 
     * @return <code>true</code>, if this component is touched inside the component's boundaries.
     */
    public boolean isTouched() {
        return mTouchingInside;
    }

    /**
     * Checks, if the touch slop (see {@link #setTouchSlop(int)}), which is used for checking if the
     * user started longpress, has been exceeded.
     * 
     * @return <code>true</code>, if the touch slop has not been exceeded (no move gesture was
     *         started).
     */
    public boolean isWithinTouchSlop() {
        return mWithinTouchSlop;
    }

    public void abortTouchGesture() {
        cancelLongPress();
        // Clearing the handling flag makes all later events ignored until the next DOWN; no
        // release or cancel callback is sent.
        mHandlingEvents = false;
        mTouchingInside = false;

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean hasHandled = false;
        if (mTouchEnabled) {
            final int action = event.getAction();
            // Process only if DOWN event has been handled before or this is the down event
            if (mHandlingEvents || action == MotionEvent.ACTION_DOWN) {
                final float x = event.getX();
                final float y = event.getY();

                // Previous and current positions shift on every processed event, including DOWN,
                // which then overwrites the previous position with the pressed point so the first
                // delta is zero.
                mPreviousX = mCurrentX;
                mPreviousY = mCurrentY;
                mCurrentX = x;
                mCurrentY = y;

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // With outside tracking on, every DOWN starts a gesture, so later MOVE, UP
                        // and CANCEL events are processed even when the press began outside and
                        // inside is reported false.
                        if (mTrackTouchFromOutside) {
                            // The half-pixel offset moves the probe to the centre of the touched
                            // pixel; every touch hit test in this class uses it, while hover and
                            // contains() do not.
                            mTouchingInside = transformToLocalCoordinates(0.5f + x, 0.5f + y, true, mLocalLatest);
                            mHandlingEvents = true;
                        } else {
                            mTouchingInside = transformToLocalCoordinates(0.5f + x, 0.5f + y, false, mLocalLatest);
                            mHandlingEvents = mTouchingInside;
                        }
                        if (mHandlingEvents) {
                            mPressedX = x;
                            mPressedY = y;
                            mPreviousX = x;
                            mPreviousY = y;
                            mWithinTouchSlop = true;

                            if (mLongPressEnabled) {
                                mLongPressing = true;
                                // A delay of -1 falls back to the system long press timeout; any
                                // other value, including zero, is used as given.
                                long delay = mLongPressDelay != -1 ? mLongPressDelay : ViewConfiguration
                                        .getLongPressTimeout();
                                // The runnable is non-null here because it is created whenever
                                // long press is enabled; cancelLongPress removes it only while the
                                // pressing flag is set.
                                mScene.getHandler().postDelayed(mLongPressRunnable, delay);
                            }
                            // Pressed
                            hasHandled |= notifyTouch(1, mTouchingInside, event);
                            if (ComponentDebug.sDebugRenderAllBorders || mDebug != null && mDebug.mRenderBorders) {
                                if (hasHandled) {
                                    Logx.d("ComponentDebug: Touched: " + this);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The long press is cancelled before notifying so a release can never be
                        // followed by a late long press callback.
                        cancelLongPress();
                        // Listeners receive whether the pointer was inside before release, while
                        // isTouched already reads false during the callback.
                        final boolean wasInside = mTouchingInside;
                        mTouchingInside = false;
                        // Released
                        hasHandled |= notifyTouch(0, wasInside, event);
                        mHandlingEvents = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Once the slop is exceeded it stays exceeded until the next DOWN, so
                        // returning near the pressed point does not restore the within-slop state.
                        if (mWithinTouchSlop) {
                            // Check if inside touch slop
                            final float deltaX = x - mPressedX;
                            final float deltaY = y - mPressedY;

                            // Optimized square root check: square deltas to avoid expensive
                            // sqrt-operation. Since the touch slop was saved as squared, no need to
                            // do sqrt for mSlopSq.
                            if ((deltaX * deltaX + deltaY * deltaY) > mTouchSlopSq) {
                                // Outside touch slop
                                cancelLongPress();
                                mWithinTouchSlop = false;
                            }
                        }
                        if (mTrackDragging) {
                            // Calculate if touch pointer is now inside? It may have returned into
                            // the component's area while being held down.
                            final boolean isInside = transformToLocalCoordinates(0.5f + x, 0.5f + y, true, mLocalLatest);
                            if (!mTouchingInside) {
                                if (isInside) {
                                    // Outside --> inside.
                                    mTouchingInside = true;
                                    // Crossing notifications pass a null event and their return
                                    // value is ignored; only the following drag notification
                                    // counts toward the handled result.
                                    notifyTouch(6, true, null);
                                }
                            } else if (!isInside) {
                                // Inside --> outside
                                mTouchingInside = false;
                                notifyTouch(5, true, null);
                            }
                        }
                        // Dragging within (3) or outside (2) the touch slop
                        hasHandled |= notifyTouch(mWithinTouchSlop ? 3 : 2, mTouchingInside, event);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        cancelLongPress();
                        final boolean wasInsideOnCancel = mTouchingInside;
                        mTouchingInside = false;
                        // Canceled
                        hasHandled |= notifyTouch(15, wasInsideOnCancel, event);
                        mHandlingEvents = false;
                        break;
                }
            }
        }
        return hasHandled;
    }

    @Override
    public boolean onHoverEvent(final MotionEvent event) {
        boolean hasHandled = false;
        if (mTouchEnabled) {
            final int action = event.getAction();
            final float x = event.getX();
            final float y = event.getY();
            // Hover tests the raw coordinates without the half-pixel offset used for touch.
            final boolean isHovering = transformToLocalCoordinates(x, y, true, mLocalLatest);
            if (!mHoveringInside) {
                if (isHovering) {
                    // Hover start
                    if (action == MotionEvent.ACTION_HOVER_MOVE) {
                        mHoveringInside = true;
                        hasHandled |= notifyHover(17, true, null);
                    } else if (action == MotionEvent.ACTION_HOVER_ENTER) {
                        mHoveringInside = true;
                        hasHandled |= notifyHover(17, true, event);
                    }
                }
            } else {
                // Hover stop
                if (!isHovering && action == MotionEvent.ACTION_HOVER_MOVE) {
                    mHoveringInside = false;
                    hasHandled |= notifyHover(16, true, null);
                } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                    mHoveringInside = false;
                    hasHandled |= notifyHover(16, true, event);
                }
            }
            if (action == MotionEvent.ACTION_HOVER_MOVE) {
                // Hover ongoing
                hasHandled = notifyHover(18, mHoveringInside, event);
            }
        }
        return hasHandled;
    }

    protected boolean notifyTouch(final int id, final boolean inside, final MotionEvent event) {
        // The subclass callback runs first and every listener is always called; one handler
        // returning true does not stop the others.
        boolean hasHandled = onTouch(id, inside, mLocalLatest[0], mLocalLatest[1], event);
        // The size is read once, so listeners added during dispatch are not called for this event,
        // and a listener removed during dispatch can cause an index error.
        final int nbrListeners = mTouchAreaListeners != null ? mTouchAreaListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            // Local coordinates come from the last hit test stored in mLocalLatest, which may be
            // stale when that test did not write them.
            hasHandled |= mTouchAreaListeners.get(i).onTouch(this, id, inside, mLocalLatest[0], mLocalLatest[1], event);
        }
        return hasHandled;
    }

    protected boolean notifyHover(final int id, final boolean inside, final MotionEvent event) {
        boolean hasHandled = onHover(id, inside, mLocalLatest[0], mLocalLatest[1], event);
        final int nbrListeners = mTouchAreaListeners != null ? mTouchAreaListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            hasHandled |= mTouchAreaListeners.get(i).onHover(this, id, inside, mLocalLatest[0], mLocalLatest[1], event);
        }
        return hasHandled;
    }

    /**
     * Called when a touch event is being processed. Overriding classes should check whether the
     * flag <code>inside</code> is true or not in overridden methods. If it is true, the touch event
     * occurred inside this TouchArea. The method should not depend on the input
     * {@link MotionEvent} to access the event coordinates, since this {@link TouchArea} will use
     * its local coordinates, if transformation is applied to it. Use the given coordinate values
     * for local coordinates.
     * 
     * @param id The identifier for associated event.
     * @param inside <code>true</code>, if the event occurred within this {@link Component}'s
     *            boundaries, <code>false</code> otherwise.
     * @param localX X-coordinate of event in relation to local coordinates of the
     *            {@link TouchArea}. May exceed the boundaries of this {@link TouchArea}, if
     *            <code>inside</code> equals <code>false</code>.
     * @param localY Y-coordinate of event in relation to local coordinates of the
     *            {@link TouchArea}. May exceed the boundaries of this {@link TouchArea}, if
     *            <code>inside</code> equals <code>false</code>.
     * @param event The motion event that triggered this callback.
     * @return <code>true</code> if someone has handled this event, <code>false</code> otherwise.
     */
    public boolean onTouch(final int id, final boolean inside, final float localX, final float localY,
            final MotionEvent event) {
        return false;
    }

    /**
     * Called when a hover event is being processed. Similar to that of
     * {@link #onTouch(int, boolean, float, float, MotionEvent)}.
     * 
     * @param eventId The identifier for associated hover event.
     * @param inside <code>true</code>, if the event occurred within this {@link Component}'s
     *            boundaries, <code>false</code> otherwise.
     * @param localX X-coordinate of event in relation to local coordinates of the
     *            {@link TouchArea}. May exceed the boundaries of this {@link TouchArea}, if
     *            <code>inside</code> equals <code>false</code>.
     * @param localY Y-coordinate of event in relation to local coordinates of the
     *            {@link TouchArea}. May exceed the boundaries of this {@link TouchArea}, if
     *            <code>inside</code> equals <code>false</code>.
     * @param event The motion event that triggered this callback.
     * @return <code>true</code> if someone has handled this event, <code>false</code> otherwise.
     */
    public boolean onHover(final int eventId, final boolean inside, final float localX, final float localY,
            final MotionEvent event) {
        return false;
    }

    /**
     * Checks whether the given absolute point lies within this touch area, paddings included.
     */
    public boolean contains(float absoluteX, float absoluteY) {
        // Passing null skips coordinate calculation and leaves mLocalLatest untouched, so this can
        // be called during a gesture without disturbing listener coordinates.
        return transformToLocalCoordinates(absoluteX, absoluteY, false, null);
    }

    /**
     * Transforms absolute coordinates to local on this {@link TouchArea} and checks if they are
     * considered inside this {@link TouchArea}s boundaries. If <code>true</code> is returned and
     * <code>localCoordinates</code> is not <code>null</code>, the local coordinates of the point
     * are stored to two first indexes of the given array.
     * 
     * @param absoluteX The X-coordinate to convert.
     * @param absoluteY The Y-coordinate to convert.
     * @param calculateEvenIfOutside If <code>false</code>, local coordinates will be calculated
     *            only if pointer is inside the component's bounds. Otherwise they will be
     *            calculated always.
     * @param localCoordinates An already initialized array for storing the transformed
     *            coordinates. If <code>null</code>, no coordinates will be calculated or stored.
     * @return <code>true</code>, if local coordinates are inside this {@link TouchArea}'s
     *         boundaries.
     */
    public boolean transformToLocalCoordinates(float absoluteX, float absoluteY, boolean calculateEvenIfOutside,
            float[] localCoordinates) {
        boolean inside = false;
        // A transform matrix requires the projection path; without one, an axis-aligned box built
        // from drawn position, size, scale and padding is tested.
        if (mTransformMatrix != null) {
            inside = projectPointOnArea(absoluteX, absoluteY, calculateEvenIfOutside, localCoordinates);
        } else {
            // Check only AABB for scaled components
            if (mScaled) {
                // Padding is in unscaled units and is multiplied by the scale. Example: left 100,
                // padding 10, scale 2 gives a start of 80.
                final float scaledStartX = mDrawnLeft - mPadLeft * mScalingX;
                final float scaledStartY = mDrawnTop - mPadTop * mScalingY;
                final float scaledEndX = mDrawnLeft + (mWidth + mPadRight) * mScalingX;
                final float scaledEndY = mDrawnTop + (mHeight + mPadBottom) * mScalingY;

                inside = absoluteX >= scaledStartX && absoluteY >= scaledStartY && absoluteX <= scaledEndX
                        && absoluteY <= scaledEndY;

                if (localCoordinates != null && (calculateEvenIfOutside || inside)) {
                    // Dividing by scale returns unscaled units measured from the padded corner, so
                    // a point at the padded left edge gives local x of 0, not minus the padding.
                    localCoordinates[0] = (absoluteX - scaledStartX) / mScalingX;
                    localCoordinates[1] = (absoluteY - scaledStartY) / mScalingY;
                }
            } else {
                final float absoluteStartX = mDrawnLeft - mPadLeft;
                final float absoluteStartY = mDrawnTop - mPadTop;
                final float absoluteEndX = mDrawnLeft + mWidth + mPadRight;
                final float absoluteEndY = mDrawnTop + mHeight + mPadBottom;

                inside = absoluteX >= absoluteStartX && absoluteY >= absoluteStartY && absoluteX <= absoluteEndX
                        && absoluteY <= absoluteEndY;

                if (localCoordinates != null && (calculateEvenIfOutside || inside)) {
                    // Local coordinates are relative to the padded corner, so with padding 10 the
                    // drawn left edge has local x of 10.
                    localCoordinates[0] = absoluteX - absoluteStartX;
                    localCoordinates[1] = absoluteY - absoluteStartY;
                }
            }
        }
        return inside;
    }

    /**
     * Projects point given in screen coordinates to a plane whose surface follows that of this
     * component's area.
     * 
     * @param absoluteX The x-coordinate of the point to be projected.
     * @param absoluteY The y-coordinate of the point to be projected.
     * @param calculateEvenIfFar If <code>false</code>, projected point's will be calculated only
     *            if the point to be projected lies within the bounding rectangle (AABB) around this
     *            {@link Component}'s drawable area. This parameter should be set to
     *            <code>true</code>, if a pointer that has <em>started</em> within this
     *            {@link Component}'s area is being tracked.
     * @param localCoordinates An already initialized array for storing local projected coordinates.
     *            If <code>null</code>, no coordinates will be calculated or stored.
     * @return <code>true</code>, if the point projects inside the area, otherwise <code>false</code>.
     */
    protected boolean projectPointOnArea(final float absoluteX, final float absoluteY,
            final boolean calculateEvenIfFar, final float[] localCoordinates) {
        // The untransformed rectangle
        final float x1 = -mPadLeft;
        final float y1 = -mPadTop;
        final float x2 = mWidth + mPadRight;
        final float y2 = mHeight + mPadBottom;

        // The buffer is allocated once and reused on every hit test, so this method must not run
        // on two threads at once.
        if (mTempFloats == null) {
            mTempFloats = new float[8];
        }
        ComponentTransform.transformRectangle(x1, y1, x2, y2, mTransformMatrix, mTempFloats);

        boolean inside = false;

        // Check, if the point lies inside this TouchArea's AABB. If this is not true, there is no
        // reason to do the check for projection.
        if (calculateEvenIfFar && localCoordinates != null || ComponentTransform.intersectPointWithBoundingRect(
                absoluteX, absoluteY, mTempFloats, 0, 8)) {
            // mTempFloats serves as both input corners and output, so its first two entries hold
            // the projected s and t after this call.
            inside = ComponentTransform.projectPointOnRectangle(absoluteX, absoluteY, mTempFloats[0],
                    mTempFloats[1], mTempFloats[2], mTempFloats[3], mTempFloats[4], mTempFloats[5], mTempFloats);
            // The projected s,t values are stored to the first two indexes of mTempFloats.
            // Normalize them to current dimensions.
            if (localCoordinates != null && (calculateEvenIfFar || inside)) {
                // s and t are fractions of the padded rectangle. Example: width 100 with padding
                // 10 on both sides and s of 0.5 gives 60, relative to the padded corner.
                localCoordinates[0] = mTempFloats[0] * (x2 - x1);
                localCoordinates[1] = mTempFloats[1] * (y2 - y1);
            }
        }

        return inside;
    }

    /**
     * Cancels a long press event.
     */
    protected void cancelLongPress() {
        // The flag prevents removing callbacks when none was posted and makes repeated cancels
        // harmless.
        if (mLongPressing) {
            mLongPressing = false;
            mScene.getHandler().removeCallbacks(mLongPressRunnable);
        }
    }

    protected class LongPressRunnable implements Runnable {

        @Override
        public void run() {
            // Long pressed
            notifyTouch(4, mTouchingInside, null);
        }
    }

    public interface Listener {
        public boolean onTouch(TouchArea source, int status, boolean inside, float localX, float localY,
                MotionEvent event);

        public boolean onHover(TouchArea source, int status, boolean inside, float localX, float localY,
                MotionEvent event);
    }

    @Override
    protected void drawSelf(Canvas canvas, DrawingState drawingState) {
        super.drawSelf(canvas, drawingState);
        if (ComponentDebug.sDebugRenderAllBorders || mDebug != null && mDebug.mRenderBorders) {
            // Cyan touch pad area.
            ComponentDebug.renderFilledBorder(canvas, 0f, 0f, mWidth, mHeight, -mPadLeft, -mPadTop,
                    mWidth + mPadRight, mHeight + mPadBottom, 0x7f00ffff);

            // Light yellow indicator when touched.
            if (isTouched()) {
                ComponentDebug.renderFilledRect(canvas, 0f, 0f, mWidth, mHeight, 0x7fffff7f);
            }
        }
    }

}

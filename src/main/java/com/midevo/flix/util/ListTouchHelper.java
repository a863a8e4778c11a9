package com.midevo.flix.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles Touch events of a View and determines scroll position using basic physic properties.
 * Default Parameters are defined for Screens with a DPI of 240.
 */
public class ListTouchHelper implements GestureDetector.GestureListener {

    /**
     * Defines the move type.
     */
    protected static final int MOVE_DRAGGING = 1;
    protected static final int MOVE_FLINGING = 2;
    protected static final int MOVE_SNAPPING = 3;

    private static final long VELOCITY_EXPIRE_DELAY = 500L;//ms
    private static final long VELOCITY_UPDATE_TIME = 8L;//ms
    private static final float VELOCITY_UPDATE_STRENGTH_DECIMATE = 0.85f;//low value -> forget quicker
    private static final float VELOCITY_UPDATE_STRENGTH_ACCUMULATE = 0.15f;

    /**
     * Interface definition for a callback to be invoked by the {@link ListTouchHelper}.
     */
    public interface Listener {

        /**
         * A touch has pressed. This occurs on finger down.
         *
         * @param position The position where pressed.
         */
        void onPress(float position);

        /**
         * Scrolling has started. This occurs when dragging starts or on {@link #moveBegin()}.
         *
         * @param position The starting position of the move.
         * @param velocity Current scroll velocity.
         */
        void onMoveStarted(float position, float velocity);

        /**
         * Called to request the Move to a new position. This occurs from dragging, flinging and
         * snapping.
         *
         * @param position New requested scroll position.
         * @param velocity Current scroll velocity.
         */
        void onMove(float position, float velocity);

        /**
         * Called to request the a flick operation to the nearest snapping position. A flick is
         * triggered instead of a fling when a slow touch swipe is performed. The velocity depends on
         * the scroll speed (dragged finger speed).
         *
         * @param from     Start Position of flick.
         * @param to       Snapped position of flick.
         * @param velocity Velocity that triggered the flick.
         */
        void onFlick(float from, float to, float velocity);

        /**
         * Called to request the a fling operation. A fling is triggered when a fast touch swipe
         * (high scroll speed from a finger swipe) is performed.
         *
         * @param position Position where the fling started.
         * @param velocity Velocity that triggered the fling.
         */
        void onFling(float position, float velocity);

        /**
         * A snap operation started.
         *
         * @param from Start Position of snap.
         * @param to   Snapped position of snap.
         */
        void onSnap(float from, float to);

        /**
         * Scrolling has stopped. This occurs on finger up when the normal scrolling has stopped
         * (after fling and snap).
         *
         * @param position The position where the scroll stopped
         */
        void onStop(float position);

        /**
         * Bounds settings have changed. This event can be used to adjust the borders of the
         * scrollable area if hit.
         *
         * @param enabled True when Bounds are active (scrolling limits).
         * @param min     Minimal position value.
         * @param max     Maximal position value.
         */
        void onBoundsChanged(boolean enabled, float min, float max);

        public static abstract class Adapter implements Listener {
            @Override
            public void onPress(float position) {
                // NOP
            }

            @Override
            public void onMoveStarted(float position, float velocity) {
                // NOP
            }

            @Override
            public void onMove(float position, float velocity) {
                // NOP
            }

            @Override
            public void onFlick(float from, float to, float velocity) {
                // NOP
            }

            @Override
            public void onFling(float position, float velocity) {
                // NOP
            }

            @Override
            public void onSnap(float from, float to) {
                // NOP
            }

            @Override
            public void onStop(float position) {
                // NOP
            }

            @Override
            public void onBoundsChanged(boolean enabled, float min, float max) {
                // NOP
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked by the {@link ListTouchHelper} Class.
     */
    public interface SnappingStrategy {
        class Snap {
            protected int mIndexPrev = Integer.MIN_VALUE;
            protected int mIndexNext = Integer.MIN_VALUE;
            protected float mPositionPrev = Float.NEGATIVE_INFINITY;
            protected float mPositionNext = Float.NEGATIVE_INFINITY;
            protected float mResistance;
            protected float mPosition = Float.NEGATIVE_INFINITY;

            public void reset() {
                mIndexPrev = Integer.MIN_VALUE;
                mPositionPrev = Float.NEGATIVE_INFINITY;
                mIndexNext = Integer.MIN_VALUE;
                mPositionNext = Float.NEGATIVE_INFINITY;
                mResistance = 0.0f;
            }

            public void setPrev(int index, float position) {
                mIndexPrev = index;
                mPositionPrev = position;
            }

            public void setNext(int index, float position) {
                mIndexNext = index;
                mPositionNext = position;
            }
        }

        /**
         * The ListTouchHelper will request a Snap.
         *
         * @param helper         Used for reading ListTouchHelper properties.
         * @param currentPosition Position around which the snap positions are requested.
         * @param output         this should be changed to a snap.
         * @return True to provide a Snap, false to stop.
         */
        boolean onRequestSnap(ListTouchHelper helper, float currentPosition, Snap output);
    }

    /**
     * Implements a simple repetitive Snapping strategy to snap to certain intervals.
     */
    public static class PeriodicSnappingStrategy implements SnappingStrategy {

        private float mSnappingInterval;

        /**
         * @param snappingInterval Distance between snapping positions.
         */
        public PeriodicSnappingStrategy(float snappingInterval) {
            mSnappingInterval = snappingInterval;
        }

        @Override
        public boolean onRequestSnap(final ListTouchHelper helper, final float currentPosition,
                                     Snap output) {
            final int iPrev;
            final float positionPrev;
            // Floor, not a cast, so negative positions round down: -0.3 with interval 1 gives
            // index -1 at -1.0 and next 0 at 0.0. An interval of 0 yields infinite or NaN
            // positions.
            iPrev = (int) Math.floor(currentPosition / mSnappingInterval);
            positionPrev = iPrev * mSnappingInterval;
            output.setPrev(iPrev, positionPrev);
            output.setNext(iPrev + 1, mSnappingInterval + positionPrev);
            return true;
        }
    }

    protected DisplayMetrics mDisplayMetrics;
    protected Scheduler mScheduler;
    protected List<Listener> mListeners;
    protected SnappingStrategy.Snap mSnap;
    protected boolean mAutoSnappingEnabled;
    protected boolean mRubberbandAtMinBound;
    protected boolean mRubberbandAtMaxBound;
    protected SnappingStrategy mSnappingStrategy;
    protected boolean mBoundsEnabled;
    protected float mBoundsMax;
    protected float mBoundsMin;
    protected boolean mSnapping;
    protected boolean mFlinging;
    protected boolean mDragging;
    protected boolean mSwiped;

    // data
    protected float mDragStartPosition;
    protected float mFlingStartPosition;
    protected long mLastMoveTime;
    protected float mPosition;
    protected float mDeltaPosition;
    protected float mVelocity;
    protected int mMoveType;

    // dynamics
    protected FrictionDynamics mFlingDynamics;
    protected FlingTask mFlingTask;
    protected SpringDynamics mSnapDynamics;
    protected SnapTask mSnapTask;

    // behaviour
    protected int mDirection;
    protected boolean mInvertedDirection;
    protected boolean mDelayedStop;

    // scaling
    protected float mDpiScaling;

    // draggingSpeed
    protected float mDraggingSpeed;

    // flingSpeed
    protected float mFlingSpeed;

    // flingParams
    protected float mFlingFriction;
    protected float mFlingAcceleration;

    // snapParams
    protected float mSnapStiffness;
    protected float mSnapDamping;

    // rubberbandParams
    protected float mRubberbandFriction;
    protected float mRubberbandStiffness;
    protected float mRubberbandLength;
    protected float mRubberbandDamping;
    protected float mRubberbandSpeedMultiplier;

    // fling/flicking
    protected float mFlickVelocityThreshold;
    protected float mFlingVelocityThreshold;
    protected float mStoppedVelocityThreshold;
    protected float mToSnapVelocityThreshold;
    protected float mSnappedDistanceTolerance;

    /**
     * Constructor.
     *
     * @param context   Context of Application.
     * @param scheduler Used to schedule Tasks for Threading.
     */
    public ListTouchHelper(Context context, Scheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("A Scheduler must be provided");
        }
        mDisplayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        mScheduler = scheduler;
        mListeners = new ArrayList<Listener>();
        // Backdated so the first move is seen as expired and does not compute a velocity from time
        // zero.
        mLastMoveTime = -VELOCITY_EXPIRE_DELAY;
        mDelayedStop = true;
        setDirection(0);
        setDefaultParams();
        mSnappingStrategy = new PeriodicSnappingStrategy(1.0f);
        mSnap = new SnappingStrategy.Snap();
        mFlingDynamics = new FrictionDynamics(1.5f);
        mFlingTask = new FlingTask();
        mSnapDynamics = new SpringDynamics();
        mSnapTask = new SnapTask();
    }

    /**
     * Sets the Snap to Selection behavior.
     *
     * @param autoSnap True if Auto Snapping is enabled.
     */
    public void setAutoSnapping(boolean autoSnap) {
        mAutoSnappingEnabled = autoSnap;
    }

    /**
     * Automatic Snapping will be required.
     *
     * @param strategy this will be request by ListTouchHelper to run metrics on snapping.
     */
    public void setSnappingStrategy(SnappingStrategy strategy) {
        mSnappingStrategy = strategy;
    }

    /**
     * This DPI Scaling factor, will scale the scrolling speed of the Widget. This can be manually
     * Adjusted or this can be set to 1.0 when using PixelPrecise settings.
     *
     * @param scaling metrics used to calculate scrolling/snapping speeds.
     */
    public void setDpiScaling(float scaling) {
        mDpiScaling = scaling;
    }

    /**
     * The scroll direction.
     *
     * @param direction 0 to scroll along the y axis, any other value to scroll along the x axis.
     */
    public void setDirection(int direction) {
        setDirection(direction, false);
    }

    /**
     * The scroll direction.
     *
     * @param direction 0 to scroll along the y axis, any other value to scroll along the x axis.
     * @param inverted  true if scrolling is inverted (example scrolling down from top to bottom).
     */
    public void setDirection(int direction, boolean inverted) {
        mDirection = direction;
        mInvertedDirection = inverted;
    }

    public void setDefaultParams() {
        final float dpi = (mDisplayMetrics.ydpi + mDisplayMetrics.xdpi) / 2.0f;
        final float targetDPI = 240.0f, defaultFlickThreshold = 0.25f;
        // Defaults are tuned for 240 dpi; a 480 dpi screen gives 0.5, halving drag and fling
        // distances per pixel.
        mDpiScaling = targetDPI / dpi;
        setDraggingSpeed(0.003f);
        //Scales look and feel of dragging/flinging distance.
        setFlingSpeed(0.004f);
        setFlingAcceleration(1.0f);
        setFlingFriction(1.5f);
        setSnapStiffness(150.0f);
        setSnapDamping(1.0f);
        setRubberbandEnabled(true, true);
        setRubberbandSpeedMultiplier(0.3f);
        setRubberbandLength(1.0f);
        setRubberbandFriction(24.0f);
        setRubberbandStiffness(300.0f);
        setRubberbandDamping(1.0f);
        setFlickVelocityThreshold(defaultFlickThreshold);
        setFlingVelocityThreshold(defaultFlickThreshold);
        setStoppedVelocityThreshold(0.01f);
        setToSnapVelocityThreshold(2.5f);
        setSnappedDistanceTolerance(0.002f);
    }

    /**
     * Adjusts the physic parameters to work in pixel units, scaled by the smaller screen
     * dimension.
     * <p/>
     * <i>Note: Tune the Physic Parameters, if another scrolling/snapping looking is expected.</i>
     */
    public void setPixelPreciseParams() {
        final int screenSize = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

        mDpiScaling = 1.0f;
        setDraggingSpeed(1.0f);
        setFlingSpeed(1.0f);
        setSnappedDistanceTolerance(0.5f);

        // In pixel mode thresholds scale with the smaller screen side, e.g. 1080 px gives a fling
        // threshold of 270.
        setToSnapVelocityThreshold(screenSize * 2.5f);
        setStoppedVelocityThreshold(screenSize * 0.01f);
        setFlingVelocityThreshold(screenSize * 0.25f);
        setFlickVelocityThreshold(screenSize * 0.25f);
        setRubberbandLength(screenSize * 1.0f);
    }

    /**
     * Adjust scrolling speed and drag/fling touch finger strength.
     *
     * @param draggingSpeedAdjust Speed scaling factor for direct touch dragging. A high speed
     *                            simulates higher acceleration (pressing more strongly).
     * @param flingSpeedAdjust    Speed scaling factor for Flinging (finger swiping). A High speed
     *                            simulates higher acceleration (pressing more strongly).
     * @param accelerationAdjust  Acceleration factor for flinging speed. Sensitive adjust this value!
     *                            Low setting of this can be compensated with a higher Friction.
     * @param frictionAdjust      Friction factor for Flinging. A high friction slows the flinging
     *                            behavior down quicker.
     */
    public void adjustScrolling(float draggingSpeedAdjust, float flingSpeedAdjust,
                                float accelerationAdjust, float frictionAdjust) {
        adjustDraggingSpeed(draggingSpeedAdjust);
        adjustFlingSpeed(flingSpeedAdjust);
        adjustFlingAcceleration(accelerationAdjust);
        adjustFlingFriction(frictionAdjust);
    }

    /**
     * Adjust Snapping properties.
     *
     * @param snapStiffnessAdjust The stiffness factor of spring (bends more when dragged) for
     *                            snapping.
     * @param snapDampingAdjust   Spring Damping factor for Snapping Animation.
     */
    public void adjustSnapping(float snapStiffnessAdjust, float snapDampingAdjust) {
        adjustSnapStiffness(snapStiffnessAdjust);
        adjustSnapDamping(snapDampingAdjust);
    }

    /**
     * Adjust rubber-banding parameters. The values must be adjusted carefully since Physics are
     * involved. Some parameters are mainly affecting more to the dragging behavior and some more to
     * the snaping behavior.
     *
     * @param frictionAdjust      Inertia of the rubberbanding. Divides the rubberband speed
     *                            multiplier and scales the rubberband friction and damping.
     * @param stiffnessAdjust     Rubber Band spring stiffness - affects more the snapping to valid
     *                            positions.
     * @param lengthAdjust        Max length of the springs within the rubberband area. A High
     *                            value allows drag further out.
     */
    public void adjustRubberband(float frictionAdjust, float stiffnessAdjust, float lengthAdjust) {
        // A higher friction adjust lowers the drag speed beyond the bounds by the same factor.
        adjustRubberbandSpeedMultiplier(1.0f / frictionAdjust);
        adjustRubberbandLength(lengthAdjust);
        adjustRubberbandFriction(frictionAdjust);
        adjustRubberbandStiffness(stiffnessAdjust);
        adjustRubberbandDamping(frictionAdjust);
    }

    /**
     * Speed scaling factor for direct touch dragging. A high speed simulates higher acceleration
     * (pressing more strongly).
     *
     * @param draggingSpeed sensitive adjust this value.
     */
    public void setDraggingSpeed(float draggingSpeed) {
        mDraggingSpeed = draggingSpeed;
    }

    /**
     * @see #setDraggingSpeed(float)
     */
    public void adjustDraggingSpeed(float adjust) {
        mDraggingSpeed *= adjust;
    }

    /**
     * Speed scaling factor for Flinging. A High speed simulates higher acceleration (pressing more
     * strongly).
     *
     * @param flingingSpeed sensitive adjust this value.
     */
    public void setFlingSpeed(float flingingSpeed) {
        mFlingSpeed = flingingSpeed;
    }

    /**
     * @see #setFlingSpeed(float)
     */
    public void adjustFlingSpeed(float adjust) {
        mFlingSpeed *= adjust;
    }

    /**
     * Acceleration factor for flinging speed. Sensitive adjust this value! Low setting can be
     * compensated with a higher friction factor.
     *
     * @param flingingAcceleration sensitive adjust this value.
     */
    public void setFlingAcceleration(float flingingAcceleration) {
        mFlingAcceleration = flingingAcceleration;
    }

    /**
     * @see #setFlingAcceleration(float)
     */
    public void adjustFlingAcceleration(float adjust) {
        mFlingAcceleration *= adjust;
    }

    /**
     * Friction factor for Flinging. A High friction slows flinging behavior down quicker.
     *
     * @param flingFriction sensitive adjust this value.
     */
    public void setFlingFriction(float flingFriction) {
        mFlingFriction = flingFriction;
    }

    /**
     * @see #setFlingFriction(float)
     */
    public void adjustFlingFriction(float adjust) {
        mFlingFriction *= adjust;
    }

    /**
     * Flicking velocity threshold.
     *
     * @param flickVelocityThreshold threshold of swiping speeds that will let a swipe become a
     *                               snapping event (from higher speeds to lower speeds). Set to NaN to disable.
     */

    public void setFlickVelocityThreshold(float flickVelocityThreshold) {
        // NaN disables: upper thresholds become positive infinity so they are never exceeded.
        if (isThresholdDisabled(flickVelocityThreshold)) {
            mFlickVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlickVelocityThreshold = flickVelocityThreshold;
        }
    }

    /**
     * Flinging velocity threshold.
     *
     * @param flingVelocityThreshold swipes faster than this velocity become a fling. Set to NaN
     *                               to disable.
     */
    public void setFlingVelocityThreshold(float flingVelocityThreshold) {
        if (isThresholdDisabled(flingVelocityThreshold)) {
            mFlingVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlingVelocityThreshold = flingVelocityThreshold;
        }
    }

    /**
     * Velocity below which scrolling stops.
     *
     * @param stoppedVelocityThreshold any speed lower than this will stop scrolling. Set to NaN to
     *                                 disable.
     */
    public void setStoppedVelocityThreshold(float stoppedVelocityThreshold) {
        if (isThresholdDisabled(stoppedVelocityThreshold)) {
            // NaN disables lower thresholds by making them negative infinity so nothing falls
            // below them.
            mStoppedVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mStoppedVelocityThreshold = stoppedVelocityThreshold;
        }
    }

    /**
     * Velocity threshold below which a fling turns into a snap.
     *
     * @param toSelectVelocityThreshold any speed lower than this will start the snapping. Set to
     *                                  NaN to disable.
     */
    public void setToSnapVelocityThreshold(float toSelectVelocityThreshold) {
        if (isThresholdDisabled(toSelectVelocityThreshold)) {
            mToSnapVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mToSnapVelocityThreshold = toSelectVelocityThreshold;
        }
    }

    /**
     * Snap Stiffness Factor.
     *
     * @param snapStiffness Higher values make the spring stiffer. Lower values let the spring bend
     *                      more easily.
     */
    public void setSnapStiffness(float snapStiffness) {
        mSnapStiffness = snapStiffness;
    }

    /**
     * @see #setSnapStiffness(float)
     */
    public void adjustSnapStiffness(float adjust) {
        mSnapStiffness *= adjust;
    }

    /**
     * Snap damping factor.
     *
     * @param snapDamping damping of the snapping spring.
     */
    public void setSnapDamping(float snapDamping) {
        mSnapDamping = snapDamping;
    }

    /**
     * @see #setSnapDamping(float)
     */
    public void adjustSnapDamping(float adjust) {
        mSnapDamping *= adjust;
    }

    /**
     * Distance to the snap target within which the snap counts as finished.
     *
     * @param snapDistanceTolerance the area where the position is snapped. Higher values make the
     *                              snapping area bigger.
     */
    public void setSnappedDistanceTolerance(float snapDistanceTolerance) {
        mSnappedDistanceTolerance = snapDistanceTolerance;
    }

    /**
     * Rubberbanding Enabled.
     *
     * @param minEnabled when {@link #setBounds(float, float)} reached.
     * @param maxEnabled when {@link #setBounds(float, float)} reached.
     */
    public void setRubberbandEnabled(boolean minEnabled, boolean maxEnabled) {
        mRubberbandAtMinBound = minEnabled;
        mRubberbandAtMaxBound = maxEnabled;
    }

    /**
     * Resistance factor when dragged out.
     *
     * @param rubberbandSpeedMultiplier the scrolling speed will be multiplied with this when
     *                                  dragged beyond limits so the dragging keeps working but becomes more difficult. Note: set
     *                                  to 0 if you don't want to allow any rubber banding.
     */
    public void setRubberbandSpeedMultiplier(float rubberbandSpeedMultiplier) {
        mRubberbandSpeedMultiplier = rubberbandSpeedMultiplier;
    }

    /**
     * @see #setRubberbandSpeedMultiplier(float)
     */
    public void adjustRubberbandSpeedMultiplier(float adjust) {
        mRubberbandSpeedMultiplier *= adjust;
    }

    /**
     * Length of rubber banding.
     *
     * @param rubberbandLength max distance that a scroll can be dragged beyond the limits.
     */
    public void setRubberbandLength(float rubberbandLength) {
        mRubberbandLength = rubberbandLength;
    }

    /**
     * @see #setRubberbandLength(float)
     */
    public void adjustRubberbandLength(float adjust) {
        mRubberbandLength *= adjust;
    }

    /**
     * The friction factor used while flinging beyond the limits.
     */
    public void setRubberbandFriction(float rubberbandFriction) {
        mRubberbandFriction = rubberbandFriction;
    }

    /**
     * @see #setRubberbandFriction(float)
     */
    public void adjustRubberbandFriction(float adjust) {
        mRubberbandFriction *= adjust;
    }

    /**
     * The Stiffness of a rubband spring. The factor used for snapping back when the position is
     * beyond the limits.
     *
     * @param rubberbandStiffness A stiff spring snaps back faster.
     */
    public void setRubberbandStiffness(float rubberbandStiffness) {
        mRubberbandStiffness = rubberbandStiffness;
    }

    /**
     * @see #setRubberbandStiffness(float)
     */
    public void adjustRubberbandStiffness(float adjust) {
        mRubberbandStiffness *= adjust;
    }

    /**
     * Rubberband damping factor.
     *
     * @param rubberbandDamping damping of the spring used when snapping back from beyond the limits.
     */
    public void setRubberbandDamping(float rubberbandDamping) {
        mRubberbandDamping = rubberbandDamping;
    }

    /**
     * @see #setRubberbandDamping(float)
     */
    public void adjustRubberbandDamping(float adjust) {
        mRubberbandDamping *= adjust;
    }

    /**
     * The maximum scrolling area. Minimum and Maximum scolling positions for boundaries.
     *
     * @param min min position of the border.
     * @param max max position of the border.
     */
    public void setBounds(float min, float max) {
        mBoundsEnabled = true;
        mBoundsMin = min;
        // max is raised to min when smaller, but listeners receive the raw max passed in.
        mBoundsMax = Math.max(min, max);
        final int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onBoundsChanged(mBoundsEnabled, min, max);
        }
    }

    /**
     * @return current minimal position limit.
     */
    public float getBoundsMin() {
        return mBoundsMin;
    }

    /**
     * @return current maximal position limit.
     */
    public float getBoundsMax() {
        return mBoundsMax;
    }

    /**
     * Get current snap index. For normal list views, this is the selected item.
     *
     * @return index of selected list value or dependant on applied SnappingStrategy.
     */
    public int getCurrent() {
        // Recomputes the snap from the current position, overwriting the shared snap data.
        requestSnap(mPosition);
        return getNearestSnapIndex();
    }

    /**
     * Gets the current position that is either static, or the current flinging position.
     *
     * @return current scrolling position.
     */
    public float getPosition() {
        return mPosition;
    }

    /**
     * Get Flinging state.
     *
     * @return true during flinging.
     */
    public boolean isFlinging() {
        return mFlinging;
    }

    /**
     * Get Snapping state.
     *
     * @return true when snapping.
     */
    public boolean isSnapping() {
        return mSnapping;
    }

    /**
     * Aborts a fling if running.
     */
    public void abortFling() {
        // The flag stops work at once even if the scheduler would still deliver one update.
        mFlingTask.abort();
        mScheduler.removeTask(mFlingTask);
    }

    /**
     * Aborts a snapping move if running.
     */
    public void abortSnap() {
        mSnapTask.abort();
        mScheduler.removeTask(mSnapTask);
    }

    /**
     * Stops snapping and flinging immediately.
     */
    public void abort() {
        abortSnap();
        abortFling();
        mVelocity = 0.0f;
    }

    /**
     * Called from a Gesture Listener to manual move (scrolling) that is controlled outside this
     * class with {@link #moveTo(float)}. This method starts the Scrolling state. This is only
     * required when the scrolling is controlled using {@link #moveTo(float)} .
     *
     * @see #moveTo(float)
     * @see #moveEnd()
     */
    public void moveBegin() {
        notifyMoveStarted();
    }

    /**
     * Ends a manual move by notifying the listeners that scrolling has stopped. Don't call this,
     * if you're using automatic onGesture processing.
     *
     * @see #moveBegin()
     * @see #moveTo(float)
     */
    public void moveEnd() {
        notifyStopped();
    }

    /**
     * Immediately set the current scroll position. This is a useful if you're building your own
     * Gesture.GestureListener using Fling/Gesture feeddback.
     *
     * @param position Position to scroll/move.
     * @see #moveBegin()
     * @see #moveEnd()
     */
    public void moveTo(float position) {
        mLastMoveTime = -VELOCITY_EXPIRE_DELAY;
        // A direct move is a stop move, so it never builds up velocity.
        move(position - mPosition, true, 0);
        mVelocity = 0.0f;
    }

    /**
     * Internal Move function that applies bounds/rubberbanding and updates the velocity.
     *
     * @param deltaPosition relative position change.
     * @param moveStop      stops scrolling.
     * @param moveType      0 for direct moves, otherwise Dragging, Flinging or Snapping.
     */
    protected void move(float deltaPosition, boolean moveStop, int moveType) {
        mMoveType = moveType;
        float position = mPosition + deltaPosition;

        //rubber banding
        if (mBoundsEnabled) {
            // Rubberbanding only applies while moving further out; a move back toward the bounds
            // is passed through unchanged even when it starts outside them.
            if (position < mBoundsMin && deltaPosition < 0.0f) {
                if (mRubberbandAtMinBound) {
                    // Already outside the bound: the whole delta is damped. Crossing the bound in
                    // this move: only the part beyond the bound is damped, e.g. min 0, position
                    // 0.2, delta -0.5 and multiplier 0.3 give 0 + (-0.3 * 0.3) = -0.09.
                    if (mPosition < mBoundsMin) {
                        position = mPosition + mRubberbandSpeedMultiplier * deltaPosition;
                    } else {
                        position = mBoundsMin + (position - mBoundsMin) *
                                mRubberbandSpeedMultiplier;
                    }
                    // The overshoot never exceeds mRubberbandLength beyond the bound.
                    if (position < mBoundsMin - mRubberbandLength) {
                        position = mBoundsMin - mRubberbandLength;
                    }
                } else {
                    // Without rubberbanding the position is pinned to the bound.
                    position = mBoundsMin;
                }
            } else if (position > mBoundsMax && deltaPosition > 0.0f) {
                if (mRubberbandAtMaxBound) {
                    if (mPosition > mBoundsMax) {
                        position = mPosition + mRubberbandSpeedMultiplier * deltaPosition;
                    } else {
                        position = mBoundsMax + (position - mBoundsMax) *
                                mRubberbandSpeedMultiplier;
                    }
                    if (position > mBoundsMax + mRubberbandLength) {
                        position = mBoundsMax + mRubberbandLength;
                    }
                } else {
                    position = mBoundsMax;
                }
            }
        }

        //velocity
        if (moveStop) {
            mVelocity = 0.0f;
            mLastMoveTime = -VELOCITY_EXPIRE_DELAY;
        } else {
            final long time = mScheduler.getTime();
            final long elapsed = time - mLastMoveTime;
            // After a pause of VELOCITY_EXPIRE_DELAY or more the old velocity no longer describes
            // the finger, so it restarts at zero and this move only starts a new timing window.
            if (elapsed >= VELOCITY_EXPIRE_DELAY) {
                //reset velocity if more than VELOCITY_EXPIRE_DELAY ellapsed since last move update
                mVelocity = 0.0f;
                mLastMoveTime = time;
            } else if (elapsed < VELOCITY_UPDATE_TIME) {
                //ignore low time differences
            } else {
                //update velocity
                final float frameVelocity = 0.001f * (position - mPosition) / (time -
                        mLastMoveTime);
                mVelocity = VELOCITY_UPDATE_STRENGTH_DECIMATE * mVelocity +
                        VELOCITY_UPDATE_STRENGTH_ACCUMULATE * frameVelocity;
                mLastMoveTime = time;
            }
        }

        // The stored delta is the clamped change, not the requested one, so fling and snap code
        // sees the movement that really happened.
        mDeltaPosition = position - mPosition;
        mPosition = position;

        final int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onMove(mPosition, mVelocity);
        }
    }

    /**
     * Obtains the target position that the scrolling is snapped to.
     *
     * @return snapping target position.
     */
    public float getSnapTarget() {
        return mSnapDynamics.getTarget();
    }

    /**
     * Snap to the closest snap point from current scrolling position.
     *
     * @return true if successful.
     */
    public boolean snapToClosest() {
        return snapToClosest(false);
    }

    /**
     * Snap to the closest snap point from the current scrolling position, optionally without the
     * snapping engine.
     *
     * @param disableSnappingEngine Just sets the position to avoid an unnecessary computation time.
     * @return true if successful.
     */
    public boolean snapToClosest(boolean disableSnappingEngine) {
        if (requestSnap(mPosition)) {
            if (disableSnappingEngine) {
                jumpTo(getNearestSnapPosition());
            } else {
                snap(mPosition, getNearestSnapPosition(), 0.0f, mScheduler.getTime());
            }
            return true;
        }
        return false;
    }

    /**
     * Snaps to the nearest bound if the position is outside the bounds.
     *
     * @return true if successful.
     */
    public boolean snapToBounds() {
        return snapToBounds(false);
    }

    /**
     * Snaps to the nearest bound if the position is outside the bounds.
     *
     * @param disableSnappingEngine Just sets the position to avoid an unnecessary computation time.
     * @return true if successful.
     */
    public boolean snapToBounds(boolean disableSnappingEngine) {
        if (mBoundsEnabled) {
            if (mPosition < mBoundsMin) {
                if (disableSnappingEngine) {
                    jumpTo(mBoundsMin);
                } else {
                    snap(mPosition, mBoundsMin, 0.0f, mScheduler.getTime());
                }
                return true;
            } else if (mPosition > mBoundsMax) {
                if (disableSnappingEngine) {
                    jumpTo(mBoundsMax);
                } else {
                    snap(mPosition, mBoundsMax, 0.0f, mScheduler.getTime());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Jump to a scrolling position without fling/snap animation. Listeners will be informed that a
     * moveBegin is moveTo and that a moveEnd occurs.
     *
     * @param position position to be set.
     */
    protected void jumpTo(float position) {
        moveBegin();
        moveTo(position);
        moveEnd();
    }

    /**
     * Starts a snap from the current position to the given position.
     *
     * @param position the position where the Scrolling is supposed to stop.
     */
    public void snapTo(float position) {
        snap(mPosition, position, 0.0f, mScheduler.getTime());
    }

    /**
     * The initialVelocity argument is not passed on; the snap starts at zero velocity.
     */
    protected void snapTo(float position, float initialVelocity) {
        snap(mPosition, position, 0.0f, mScheduler.getTime());
    }

    protected void snap(float from, float to, float initialVelocity, long time) {
        if (!mBoundsEnabled) {
            snap(from, to, initialVelocity, time, false);
        } else {
            // Snapping from outside toward a target at or beyond the same bound uses the
            // rubberband spring and targets the bound itself.
            if (from < mBoundsMin && to <= mBoundsMin) {
                snap(from, mBoundsMin, initialVelocity, time, true);
            } else if (from > mBoundsMax && to >= mBoundsMax) {
                snap(from, mBoundsMax, initialVelocity, time, true);
            } else {
                snap(from, to, initialVelocity, time, false);
            }
        }
    }

    /**
     * Sets up the dynamics and starts the snapping task.
     *
     * @param from      snap position from where the snapping started (for debug listener
     *                  onSnap event).
     * @param to        snap target position where the snapping animation ends.
     * @param velocity  snap starting velocity.
     * @param time      current time to pass to sub dynamics.
     * @param belowStop true when snapping back from outside the bounds (uses the rubberband spring).
     */
    protected void snap(float from, float to, float velocity, long time, boolean belowStop) {
        if (mBoundsEnabled) {
            // Even a free snap target is kept within the bounds when they are enabled.
            to = clamp(to, mBoundsMin, mBoundsMax);
        }
        if (belowStop) {
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }
        mSnapDynamics.setValue(from);
        mSnapDynamics.setVelocity(velocity);
        mSnapDynamics.setAtRestDistance(mSnappedDistanceTolerance);
        mSnapDynamics.setAtRestVelocity(mStoppedVelocityThreshold);
        mSnapDynamics.setTarget(to);
        mSnapDynamics.reset();
        mSnapping = true;
        mSnapTask.init();
        // Remove before add so a snap restarted while running is not scheduled twice.
        mScheduler.removeTask(mSnapTask);
        mScheduler.addTask(mSnapTask);
        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onSnap(from, to);
        }
        // Runs the first step immediately instead of waiting one frame.
        mScheduler.updateTask(mSnapTask);
    }

    /**
     * Keeps the position within min and max.
     *
     * @param position position to be analyzed
     * @param min      snap min position.
     * @param max      snap max position.
     * @return the position limited to the range from min to max.
     */
    protected static float clamp(float position, float min, float max) {
        if (position < min) {
            return min;
        } else if (position > max) {
            return max;
        } else {
            return position;
        }
    }

    /**
     * Reset when initial down detected.
     *
     * @param x           touch position.
     * @param y           touch position.
     * @param sourceEvent down motion event.
     */
    @Override
    public void onPress(float x, float y, MotionEvent sourceEvent) {
        mSwiped = false;
        // Recorded before aborting so it holds the position where the finger landed.
        mDragStartPosition = mPosition;
        if (isFlinging()) {
            abortFling();
        }
        if (isSnapping()) {
            abortSnap();
        }
        mVelocity = 0.0f;
        final int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onPress(mPosition);
        }
    }

    /**
     * Called during finger press on the scrolling drag area.
     *
     * @param x           touch position.
     * @param y           touch position.
     * @param dx          touch position change.
     * @param dy          touch position change.
     * @param sourceEvent motion marker.
     */
    @Override
    public void onDrag(float x, float y, float dx, float dy, MotionEvent sourceEvent) {
        float deltaPosition = mDirection == 0 ? dy : dx;
        deltaPosition = mInvertedDirection ? -deltaPosition : deltaPosition;
        // Drag deltas in pixels are turned into position units by the dragging speed and DPI
        // scaling.
        deltaPosition = mDraggingSpeed * deltaPosition * mDpiScaling;
        move(deltaPosition, false, MOVE_DRAGGING);
    }

    /**
     * Not in use.
     */
    @Override
    public void onClick(float x, float y, MotionEvent sourceEvent) {
    }

    /**
     * Not in use.
     */
    @Override
    public boolean onLongPress(float x, float y, MotionEvent sourceEvent) {
        return false;
    }

    /**
     * Not in use.
     */
    @Override
    public void onSecondaryClick(float x, float y, MotionEvent sourceEvent) {
    }

    @Override
    public void onDraggingStarted(float x, float y) {
        mDragging = true;
        notifyMoveStarted();
    }

    @Override
    public void onReleased() {
        mDragging = false;
        // A swipe that already started a fling or flick owns the stop notification, so release
        // does nothing further.
        if (!mSwiped) {
            // Order matters: out of bounds wins over auto snapping; a snap already scheduled also
            // suppresses the stop event.
            if (snapToBounds() || (mAutoSnappingEnabled && snapToClosest())
                    || mScheduler.hasTask(mSnapTask)) {
            } else {
                //neither flick nor fling nor snap -> stopped
                notifyStopped();
            }
        }
    }

    /**
     * Starts Flinging and flicking (on slow swipes).
     *
     * @param x           touch position.
     * @param y           touch position.
     * @param vx          swipe velocity along the x axis.
     * @param vy          swipe velocity along the y axis.
     * @param sourceEvent motion marker.
     */
    @Override
    public void onSwipe(float x, float y, float vx, float vy, MotionEvent sourceEvent) {
        float velocity = mDirection == 0 ? vy : vx;
        mFlingStartPosition = mPosition;
        mFlingDynamics.setValue(0.0f);
        final float sign = velocity < 0.0f ? -1.0f : 1.0f;
        // The power is applied to the magnitude so a fractional mFlingAcceleration never sees a
        // negative base, then the sign is restored; with acceleration 1 this is a plain scale.
        velocity = sign * (float) Math.pow(sign * velocity * mFlingSpeed * mDpiScaling,
                mFlingAcceleration);
        velocity = mInvertedDirection ? -velocity : velocity;
        final float absVelocity = Math.abs(velocity);
        // The fling test runs first; with both defaults equal to 0.25 a flick can never be chosen
        // unless the fling threshold is raised or disabled.
        if (absVelocity > mFlingVelocityThreshold) {
            //fling
            mSwiped = true;
            mFlingDynamics.setVelocity(velocity);
            mFlingDynamics.reset();
            mFlingTask.init(velocity);
            mScheduler.addTask(mFlingTask);
            final int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onFling(mPosition, velocity);
            }
            mScheduler.updateTask(mFlingTask);
        } else if (absVelocity > mFlickVelocityThreshold) {
            //flick
            mSwiped = true;
            if (requestSnap(mPosition)) {
                // The flick goes to the snap position in the swipe direction, not the nearest one.
                final float snapPosition = velocity < 0.0f ? mSnap.mPositionPrev : mSnap
                        .mPositionNext;
                // The velocity argument is ignored by snapTo(float, float); the snap always starts
                // at zero speed.
                snapTo(snapPosition, velocity);
                int nbrListeners = mListeners.size();
                for (int i = 0; i < nbrListeners; i++) {
                    mListeners.get(i).onFlick(mPosition, snapPosition, velocity);
                }
                // Runs the first snap step now instead of waiting for the next scheduler tick.
                mScheduler.updateTask(mSnapTask);
            }
        }
    }

    /**
     * Adds a listener to listen to the move events.
     *
     * @param listener delegate event receiver.
     */
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes a Listener.
     *
     * @param listener delegate event receiver.
     */
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Clear All Delegate Listener.
     */
    public void clearListeners() {
        mListeners.clear();
    }

    protected void notifyMoveStarted() {
        final int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onMoveStarted(mPosition, mVelocity);
        }
    }

    protected void notifyStopped() {
        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onStop(mPosition);
        }
    }

    protected boolean requestSnap(float position) {
        // There is no default fallback here, and setSnappingStrategy accepts null.
        if (mSnappingStrategy == null) {
            throw new IllegalStateException("A SnappingStrategy must be set.");
        }
        // The shared snap is reset first so values from an earlier request are not reused when the
        // strategy fills only part of it.
        mSnap.reset();
        mSnap.mPosition = position;
        return mSnappingStrategy.onRequestSnap(this, position, mSnap);
    }

    protected int getNearestSnapIndex() {
        return getNearestSnapIndex(mSnap.mPosition);
    }

    protected int getNearestSnapIndex(float position) {
        // Ties go to the next index; if no strategy filled the snap, both sides are negative
        // infinity and the comparison picks mIndexNext.
        return position - mSnap.mPositionPrev < mSnap.mPositionNext - position
                ? mSnap.mIndexPrev : mSnap.mIndexNext;
    }

    protected float getNearestSnapPosition() {
        return mSnap.mPosition - mSnap.mPositionPrev < mSnap.mPositionNext - mSnap.mPosition
                ? mSnap.mPositionPrev : mSnap.mPositionNext;
    }

    /**
     * With mResistance 0 the zone width is 0, so the far snap position is always chosen; a
     * resistance of 0.5 returns the near one only within half the interval of it.
     */
    protected float getSnapPosition(final boolean moveNextIndex) {
        final float position0 = moveNextIndex ? mSnap.mPositionPrev : mSnap.mPositionNext;
        final float position1 = moveNextIndex ? mSnap.mPositionNext : mSnap.mPositionPrev;
        final float zoneWidth = Math.abs((position1 - position0) * mSnap.mResistance);
        final float delta = Math.abs(mSnap.mPosition - position0);
        return delta < zoneWidth ? position0 : position1;
    }

    /**
     * Defines the snapping task behaviour.
     */
    protected class SnapTask implements Scheduler.ExtendedTask {
        protected boolean mWasAborted;
        protected boolean mHasStopped;

        public void init() {
            mWasAborted = false;
            mHasStopped = false;
        }

        public void abort() {
            mWasAborted = true;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            mSnapping = true;
        }

        @Override
        public boolean onUpdate(long time) {
            // An aborted task returns false so the scheduler drops it without a stop event.
            if (!mWasAborted) {
                if (mHasStopped) {
                    notifyStopped();
                } else {
                    mSnapDynamics.update(time);
                    // On rest the position is set exactly to the target so the small remaining
                    // tolerance distance is not left over.
                    if (mSnapDynamics.isAtRest()) {
                        moveTo(mSnapDynamics.getTarget());
                        mVelocity = 0.0f;
                        // See the fling task: the stop is reported one update later when
                        // mDelayedStop is set.
                        if (mDelayedStop) {
                            mHasStopped = true;
                            return true;
                        }
                        notifyStopped();
                        return false;
                    }
                    move(mSnapDynamics.getValue() - mPosition, false, MOVE_SNAPPING);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mSnapping = false;
        }
    }

    /**
     * Defines the flinging task behaviour.
     */
    protected class FlingTask implements Scheduler.ExtendedTask {
        protected boolean mWasAborted;
        protected boolean mHasStopped;
        protected int mFlingDirection;

        public void init(float velocity) {
            mWasAborted = false;
            mHasStopped = false;
            // 0 for a negative fling, 1 otherwise; zero counts as positive.
            mFlingDirection = velocity < 0.0f ? 0 : 1;
        }

        public void abort() {
            mWasAborted = true;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            mFlinging = true;
        }

        @Override
        public boolean onUpdate(long time) {
            if (!mWasAborted) {
                if (mHasStopped) {
                    notifyStopped();
                } else {
                    // Friction switches to the rubberband value while the fling is beyond the
                    // bounds.
                    final boolean snapBounds = mBoundsEnabled && (mPosition < mBoundsMin ||
                            mPosition > mBoundsMax);
                    mFlingDynamics.setFriction(snapBounds ? mRubberbandFriction : mFlingFriction);
                    mFlingDynamics.update(time);
                    move(mFlingDynamics.getDelta(), false, MOVE_FLINGING);
                    final float position = mPosition;
                    final float velocity = mFlingDynamics.getVelocity();
                    final float absVelocity = Math.abs(velocity);
                    // Out of bounds, the fling gives way to the rubberband snap at twice the
                    // normal snap threshold so it does not fly far past the limit.
                    if (snapBounds && absVelocity < mToSnapVelocityThreshold * 2.0f) {
                        snapToBounds();
                    } else if (mAutoSnappingEnabled && absVelocity < mToSnapVelocityThreshold &&
                            requestSnap(position)) {
                        // mFlingDirection 1 means positive velocity, so the snap target is chosen
                        // toward the next index.
                        final float snapPosition = getSnapPosition(mFlingDirection == 1);
                        snap(position, snapPosition, velocity, time);
                    } else {
                        // With mDelayedStop the stop is reported on the following update, so
                        // listeners receive the last onMove one frame before onStop.
                        if (absVelocity < mStoppedVelocityThreshold) {
                            mVelocity = 0.0f;
                            if (mDelayedStop) {
                                mHasStopped = true;
                                return true;
                            }
                            notifyStopped();
                            return false;
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mFlinging = false;
        }
    }

    /**
     * Checks whether a threshold value means the threshold is disabled.
     *
     * @return threshold disabled.
     */
    private final boolean isThresholdDisabled(float threshold) {
        // NaN is the only float value not equal to itself.
        return threshold != threshold; //True only if NaN
    }
}

package com.midevo.flix.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.flix.components.viewwrapper.ViewWrappersRoot;
import com.midevo.flix.debug.FlixUsageWarnings;
import com.midevo.flix.util.BitmapCache;
import com.midevo.flix.util.Scheduler;
import com.midevo.flix.util.SharedBoolean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Base class for a scene, which is the root component in the hierarchy. In contrast to the base
 * class Component, this class does not rely on having a parent to get all its necessary
 * information. This makes the Scene a great place to store and make global information available
 * to all components without reliance on complicated inheritance patterns.
 */
public class Scene extends Component {

    protected Context mContext;
    protected View mSceneView;
    protected Scheduler mScheduler;
    protected UpdateRunnable mUpdateRunnable;
    protected boolean mNewUpdateScheduled;
    protected boolean mNewFrameScheduled;
    protected boolean mSchedulerPaused;
    protected int mAutoInvalidate;
    protected ArrayDeque<Overlay> mOverlays;
    protected boolean mConsumeTouchEvents;
    protected Deque<Scheduler.Task> mTasksAfterDraw;
    protected ViewWrappersRoot mViewWrappersRoot;
    protected Accessibility mAccessibility;
    protected BitmapCache mBitmapCache;
    protected Matrix mRootMatrix;
    protected DrawingStateStack mDrawingStateStack;
    protected SharedBoolean mTouchEnabled;
    protected boolean mTouching;
    protected boolean mTouchToggleAfterGesture;
    protected boolean mViewLocationDirty;
    protected int[] mViewLocation;
    protected RectF mTempBoundingRect;
    protected ArrayList<LifeCycleListener> mLifeCycleListeners;
    protected ArrayList<Bitmap> mLoadIntoTextureMemory = new ArrayList<Bitmap>();
    protected Paint mLoadIntoTextureMemoryPaint = new Paint();
    protected PaintFlagsDrawFilter mHighQualityPaintFlags;
    protected PaintFlagsDrawFilter mNormalQualityPaintFlags;
    protected boolean mQualityChanged;

    /**
     * Creates a new Scene object.
     */
    public Scene() {
        super(null);
        // The Scene is its own scene, so components and code that reach the scene through mScene
        // also work on the root.
        mScene = this;
        mScheduler = createScheduler();
        mUpdateRunnable = new UpdateRunnable();
        mOverlays = new ArrayDeque<Scene.Overlay>();
        mRootMatrix = new Matrix();
        // The SharedBoolean starts with one holder; the enableTouch() call below releases it for
        // the null client so touch starts enabled.
        mTouchEnabled = new SharedBoolean(1);
        mViewLocation = new int[2];
        mTempBoundingRect = new RectF();
        mLifeCycleListeners = new ArrayList<LifeCycleListener>();
        // The high quality filter only adds anti-aliasing and bitmap filtering to every paint; the
        // normal filter below clears the same two flags.
        mHighQualityPaintFlags = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mNormalQualityPaintFlags = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setHighQuality(true);
        }
        setAutoInvalidation(2);
        setConsumeTouchEvents(true);
        setCullDescendants(true);
        enableTouch();
        mDrawingStateStack = new DrawingStateStack();

        // Added and removed components are told about the scene here, so the scene hooks run for
        // every descendant without each parent wiring them up.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component addedTo) {
                component.onAddedToScene(Scene.this);
            }

            @Override
            public void onComponentRemoved(Component component, Component removedFrom) {
                component.onRemovedFromScene(Scene.this);
            }
        });
    }

    /**
     * Sets the {@link Context} to use in this Scene.
     * @param context android context for this Scene.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Gets the {@link Context} that is set for this Scene.
     * @return the Context for this Scene or null if none has been set.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Sets the {@link View} associated with this Scene.
     * @param view the View that is the root for this Scene.
     */
    public void setView(View view) {
        mSceneView = view;
    }

    /**
     * Returns the {@link View} associated with this Scene.
     * @return the View that is the root for this Scene or null if none has been set.
     */
    public View getView() {
        return mSceneView;
    }

    /**
     * Returns the {@link Handler} of the {@link View} associated with this Scene.
     * @return the Handler of the Scene's View.
     */
    public Handler getHandler() {
        // Throws if no view has been set; the handler may also be null while the view is not
        // attached to a window.
        return mSceneView.getHandler();
    }

    /**
     * Creates the main {@link Scheduler} that is used by this Scene.
     * @return a new {@link SceneScheduler}.
     */
    public SceneScheduler createScheduler() {
        return new SceneScheduler(this);
    }

    /**
     * Returns the main {@link Scheduler} that is used by this Scene.
     * @return the Scene's main Scheduler.
     */
    public Scheduler getScheduler() {
        return mScheduler;
    }

    /**
     * Schedules an update. Should only be used when the scheduler is not running, e.g. when it has
     * not registered any regular tasks (see {@link Scheduler#hasRegularTasks()}). The scheduling is
     * done on the UI thread using {@link View#postOnAnimation(Runnable)} if possible and
     * {@link View#post(Runnable)} otherwise. If the scheduler is paused, the call is ignored.
     */
    public void scheduleUpdate() {
        // At most one update runnable is in flight, so repeated calls within one frame post only a
        // single callback.
        if (!mSchedulerPaused && !mNewUpdateScheduled) {
            mNewUpdateScheduled = true;
            // postOnAnimation runs the update in step with the next display frame on API 16 and
            // above; older platforms fall back to a plain post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mSceneView.postOnAnimation(mUpdateRunnable);
            } else {
                mSceneView.post(mUpdateRunnable);
            }
        }
    }

    /**
     * Sets the {@link ViewWrappersRoot} for this Scene.
     * @param viewWrappersRoot the {@link ViewWrappersRoot} to use.
     */
    public void setViewWrappersRoot(ViewWrappersRoot viewWrappersRoot) {
        this.mViewWrappersRoot = viewWrappersRoot;
    }

    /**
     * Gets the {@link ViewWrappersRoot} that has been set for this Scene.
     * @return the Scene's {@link ViewWrappersRoot}.
     */
    public ViewWrappersRoot getViewWrappersRoot() {
        return mViewWrappersRoot;
    }

    /**
     * Sets the {@link Accessibility} to use for this scene.
     * @param accessibility the {@link Accessibility} object to use.
     * @see Accessibility
     */
    public void setAccessibility(Accessibility accessibility) {
        mAccessibility = accessibility;
    }

    /**
     * Gets the {@link Accessibility} set for this Scene.
     * @return the {@link Accessibility} object or null if none is in use.
     */
    public Accessibility getAccessibility() {
        return mAccessibility;
    }

    /**
     * Gets the {@link BitmapCache} to use for this Scene.
     * @return the {@link BitmapCache}.
     */
    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * Invalidates the Scene.
     */
    public void invalidate() {
        // Marks that a draw is pending; draw() clears the flag, so isNewFrameScheduled() stays
        // true only until the next frame is drawn.
        mNewFrameScheduled = true;
        mSceneView.invalidate();
    }

    /**
     * Requests that the Scene be drawn.
     * @param dirty rect with the area that is dirty.
     */
    public void invalidate(RectF dirty) {
        mNewFrameScheduled = true;
        // Adding just under one before truncating rounds right and bottom up, so partly covered
        // pixels are also redrawn: 10.2 becomes 11 but 10.0 stays 10.
        mSceneView.invalidate((int) dirty.left, (int) dirty.top, (int) (dirty.right + 0.9999999), (int) (dirty.bottom + 0.9999999));
    }

    /**
     * Requests that the Scene be drawn.
     * @param left the left area of the dirty area.
     * @param top the top area of the dirty area.
     * @param right the right area of the dirty area.
     * @param bottom the bottom area of the dirty area.
     */
    public void invalidate(float left, float top, float right, float bottom) {
        mNewFrameScheduled = true;
        mSceneView.invalidate((int) left, (int) top, (int) (right + 0.9999999), (int) (bottom + 0.9999999));
    }

    /**
     * Invalidates the area where the specified {@link Component} exists on the Scene. This will
     * automatically perform the calculation of where on the Scene the {@link Component} is and
     * invalidate that Rect. Put in such a way, the specified {@link Component} is requesting that
     * it be redrawn.
     * @param component the {@link Component} that needs to be redrawn on this Scene.
     * @see #invalidate(float, float, float, float)
     */
    public void invalidateComponent(Component component) {
        mNewFrameScheduled = true;
        // The shared temporary rect is locked so two callers cannot overwrite each other's bounds
        // between the calculation and the invalidate.
        synchronized (mTempBoundingRect) {
            ComponentTransform.calculateComponentBoundingRectOnScreen(component, mTempBoundingRect);
            mSceneView.invalidate((int) mTempBoundingRect.left, (int) mTempBoundingRect.top,
                    (int) (mTempBoundingRect.right + 0.9999999), (int) (mTempBoundingRect.bottom + 0.9999999));
        }
    }

    /**
     * Returns true if a new frame has been scheduled.
     * @return true if a new frame has been scheduled
     */
    public boolean isNewFrameScheduled() {
        return mNewFrameScheduled;
    }

    /**
     * Adds a {@link Task} to the {@link #getScheduler() main scheduler} for this {@link Scene}.
     * @param task the {@link Task} to add.
     * @return true if the {@link Task} was added correctly.
     * @see #addTask(Object, Task)
     */
    public boolean addTask(Scheduler.Task task) {
        return addTask(null, task);
    }

    /**
     * Adds a {@link Task} to the {@link #getScheduler() main scheduler} for this {@link Scene}.
     * @param client the client object, used to identify the source of the Task later, in order to
     * update or remove it.
     * @param task the {@link Task} to add.
     * @return true if the {@link Task} was added correctly.
     * @see Scheduler#addTask(Object, Task)
     */
    public boolean addTask(Object client, Scheduler.Task task) {
        return mScheduler.addTask(client, task);
    }

    /**
     * Adds a {@link Task} that is delayed by the specified duration to the {@link #getScheduler() main scheduler}
     * for this Scene.
     * @param task the {@link Task} to add.
     * @param firstInterval the duration (in milliseconds) to wait before running the Task for the first time.
     * @param repeatingInterval the duration (in milliseconds) to wait before running the Task a second time
     * and all each time after that.
     * @return true if the {@link Task} was added.
     * @see Scheduler#addDelayedTask(Task, long, long)
     */
    public boolean addDelayedTask(Scheduler.Task task, long firstInterval, long repeatingInterval) {
        return mScheduler.addDelayedTask(task, firstInterval, repeatingInterval);
    }

    /**
     * Removes a {@link Task} from the {@link #getScheduler() main scheduler} for this {@link Scene}.
     * @param task the {@link Task} to remove.
     * @return true if the {@link Task} was correctly removed.
     * @see Scheduler#removeTask(Task)
     */
    public boolean removeTask(Scheduler.Task task) {
        return mScheduler.removeTask(task);
    }

    /**
     * Checks if a {@link Task} is within the {@link #getScheduler() main scheduler}.
     * @param task the {@link Task} to search for.
     * @return true if the {@link Task} is within the main scheduler.
     * @see Scheduler#hasTask(Task)
     */
    public boolean hasTask(Scheduler.Task task) {
        return mScheduler.hasTask(task);
    }

    /**
     * Returns the geometric mean of the width and height of the whole Scene.
     * @return float
     */
    public float getAverageSize() {
        // Geometric mean of the two sides, for example 400 by 900 gives 600. The product is formed
        // before the conversion to double.
        return (float) Math.sqrt(mWidth * mHeight);
    }

    /**
     * Sets the high quality rendering mode for this component and all children. High quality rendering
     * is achieved through a number of settings, including better bitmap filtering, antialiasing and
     * stroke rendering. It is pretty safe to say on Honeycomb and above, but not on Gingerbread or
     * earlier.
     * @param highQuality true if you want the highest possible quality. False otherwise.
     */
    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        // The draw filter is applied to the canvas lazily, in the next draw(), and not at this
        // point.
        mQualityChanged = true;
    }

    /**
     * Sets the auto invalidation strategy. An invalidation might be needed often, for example,
     * if you have button that changes state on click, or a running animation.<br>
     * <br>
     * If some events or some animation occures very seldom, it could feel like a waste to let the
     * scene poll 60 times per second for 1 regular event. But then again, if that event requires
     * the scene to be rendered once, calling invalidate might miss that frame.
     * @param invalidate 0 for no auto invalidation, 1 to always invalidate, 2 to invalidate only
     * while the scheduler has regular tasks.
     */
    public void setAutoInvalidation(int invalidate) {
        mAutoInvalidate = invalidate;
    }

    /**
     * Sets whether all touch events should be consumed in the scene, not allowing any other UI
     * component to get the event. True by default.
     * @param doConsume true when the touch event should be consumed.
     */
    public void setConsumeTouchEvents(boolean doConsume) {
        mConsumeTouchEvents = doConsume;
    }

    /**
     * Disables touch completely. All touch events will be ignored (and touch events can not be
     * overridden by other possible layers). If touch is disabled while in the middle of a gesture,
     * the gesture will be canceled.
     * @see #isTouchEnabled()
     */
    public void disableTouch() {
        disableTouch(null, false);
    }

    /**
     * Disables touch completely until the client touchEnabled is enabled again. All touch events
     * will be ignored (and touch events can not be overridden by other possible layers). If touch
     * is disabled while in the middle of a gesture, the gesture will be canceled (i.e. a cancel
     * event will be sent to all touched components).
     * @param client the client object, used to identify the source of the call.
     * @param allowCurrentGesture true when the current gesture should complete before disabling
     * touch, false when the gesture should be canceled (sending a cancel event).
     * @see #isTouchEnabled()
     */
    public void disableTouch(Object client, boolean allowCurrentGesture) {
        // SharedBoolean.set returns the combined state afterwards. A deferred toggle is only
        // needed when touch really ended up disabled, the gesture may finish, and a finger is
        // down.
        boolean touchEnabled = mTouchEnabled.set(client, false);
        mTouchToggleAfterGesture = !touchEnabled && allowCurrentGesture && mTouching;

        // Cancelling right away sends ACTION_CANCEL through the whole hierarchy, so any pressed
        // components are reset.
        if (!allowCurrentGesture) {
            cancelTouch();
        }
    }

    /**
     * Enables touch again, but in such a way that it does not mess with other possible disable and
     * enable calls of conflict with the {@link SharedBoolean} strategy. This method does not care
     * if the touch was enabled or not.
     */
    public void enableTouch() {
        enableTouch(null, false);
    }

    /**
     * Enables touch again. This needs to be called from the caller client if touch has been disabled
     * with it.
     * @param client the client object, used to identify the source of the call.
     * @param afterGesture true the touch needs to be enabled after the current gesture.
     */
    public void enableTouch(Object client, boolean afterGesture) {
        boolean touchEnabled = mTouchEnabled.set(client, true);
        // Touch became enabled in the middle of a gesture. The rest of that gesture stays ignored,
        // so components never receive a stream without its ACTION_DOWN.
        mTouchToggleAfterGesture = touchEnabled && afterGesture && mTouching;
    }

    /**
     * Returns whether touch is enabled at this component. Touch is disabled if touch has been disabled
     * on at least one layer in the skin and has not been enabled again by the correct method.
     * @return true as long as touch is enabled on all layers.
     * @see #enableTouch()
     * @see #disableTouch()
     */
    public boolean isTouchEnabled() {
        return mTouchEnabled.get();
    }

    /**
     * Cancels any current touch event.
     */
    public void cancelTouch() {
        cancelTouch(this);
    }

    /**
     * Cancels any current touch event at the specific component.
     * @param component the {@link Component} on which touch event should be canceled.
     */
    public void cancelTouch(Component component) {
        long eventTime = SystemClock.uptimeMillis();
        // The synthetic cancel event has coordinates 0,0 and no meta state. It is recycled right
        // after dispatch, so handlers must not keep a reference to it.
        MotionEvent cancelEvent = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        getScene().dispatchTouchEventTo(component, cancelEvent);
        cancelEvent.recycle();
    }

    /**
     * Dispatches touch event to the scene, which in turn dispatches it through the hierarchy.
     * @param event the {@link MotionEvent} to dispatch.
     * @return true if the event was handled.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean eventHandled = false;
        int action = event.getAction();
        // While touch is disabled, the event still counts as handled if the scene consumes touch,
        // so views underneath do not get events meant for the scene.
        if (checkTouchDisabled(action)) {
            eventHandled = mConsumeTouchEvents;
        } else {
            // mTouching follows the gesture state and decides whether enable or disable calls are
            // deferred until the gesture ends.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
                mTouching = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouching = false;
            }
            eventHandled = dispatchTouchEventTo(this, event);
            // With consume-touch on, the scene claims every event even when no component handled
            // it.
            eventHandled = eventHandled || mConsumeTouchEvents;

            if (!eventHandled) {
                FlixUsageWarnings.SceneWarnings.touchEventNotConsumed(event);
            }
        }

        return eventHandled;
    }

    /**
     * Returns true when the event must be ignored. A pending toggle flips meaning with the current
     * state, and it is cleared on UP or CANCEL so that later gestures follow the new state.
     */
    private boolean checkTouchDisabled(int action) {
        boolean touchDisabled = true;
        if (isTouchEnabled()) {
            if (mTouchToggleAfterGesture) {
                // Touch was enabled during this gesture. Keep ignoring events until the gesture ends.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
            } else {
                touchDisabled = false;
            }
        } else {
            if (mTouchToggleAfterGesture) {
                // Touch was disabled during this gesture. Let the gesture complete.
                touchDisabled = false;

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
            } else {
                FlixUsageWarnings.SceneWarnings.touchNotEnabled();
            }
        }
        return touchDisabled;
    }


    /**
     * Dispatches a touch event to the specified component.
     * @param component the target {@link Component}.
     * @param event the {@link MotionEvent} to dispatch.
     * @return true if the event was consumed.
     */
    public boolean dispatchTouchEventTo(Component component, MotionEvent event) {
        boolean eventHandled;
        // BeforeDescendants lets a component claim the event before its children. A Dispatcher
        // replaces the default loop over the children. The component's own onTouchEvent runs last.
        if (component instanceof Touchable.BeforeDescendants && ((Touchable.BeforeDescendants) component).onTouchEventBeforeDescendants(event)) {
            eventHandled = true;
        } else {
            if (component instanceof Touchable.Dispatcher) {
                if (((Touchable.Dispatcher) component).onDispatchTouchEvent(event)) {
                    return true;
                }
            } else if (dispatchTouchEventToChildren(component, event)) {
                return true;
            }

            if (component instanceof Touchable) {
                eventHandled = ((Touchable) component).onTouchEvent(event);
            } else {
                eventHandled = false;
            }
        }
        return eventHandled;
    }

    /**
     * Dispatches a touch event to all children of the {@link Component} specified. This convenience
     * method will make sure that only visible descendants receive touch events.
     * @param component the {@link Component} to dispatch a touch event to.
     * @param event the {@link MotionEvent} to dispatch.
     * @return true if a children consumed the event.
     */
    public boolean dispatchTouchEventToChildren(Component component, MotionEvent event) {
        boolean eventHandled = false;
        // Children are walked from last to first so the topmost, last drawn child gets the event
        // first. The first child that consumes the event stops the walk.
        for (int i = component.getNbrChildren() - 1; i >= 0; i--) {
            Component child = component.getChild(i);
            // Hidden or culled children never get touch events, so nothing can be touched that is
            // not drawn.
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchTouchEventTo(child, event)) {
                    eventHandled = true;
                    break;
                }
            }
        }
        return eventHandled;
    }

    /**
     * Dispatches a hover event to the scene. Scene will pass the hover event onto the hierarchy.
     * @param event the {@link MotionEvent} to dispatch.
     * @return true if event was handled or if the scene is consuming touch events.
     */
    public boolean dispatchHoverEvent(MotionEvent event) {
        return dispatchHoverEventTo(this, event) || mConsumeTouchEvents;
    }

    /**
     * Dispatches a hover event to the scene. Will pass the hover event onto the specified
     * component.
     * @param component the {@link Component} to dispatch hover event to.
     * @param event the {@link MotionEvent} to send.
     * @return true if the event was handled.
     */
    public boolean dispatchHoverEventTo(Component component, MotionEvent event) {
        boolean eventHandled;
        if (component instanceof Touchable.BeforeDescendants && ((Touchable.BeforeDescendants) component).onHoverEventBeforeDescendants(event)) {
            eventHandled = true;
        } else {
            if (component instanceof Touchable.Dispatcher) {
                if (((Touchable.Dispatcher) component).onDispatchHoverEvent(event)) {
                    return true;
                }
            } else if (dispatchHoverEventToChildren(component, event)) {
                return true;
            }

            if (component instanceof Touchable) {
                eventHandled = ((Touchable) component).onHoverEvent(event);
            } else {
                eventHandled = false;
            }
        }
        return eventHandled;
    }

    /**
     * Dispatches a hover event to all children of the specified {@link Component}. This
     * convenience method will make sure that only visible descendants receive the hover event.
     * @param component the Component for the event to be sent to.
     * @param event the {@link MotionEvent} to send.
     * @return true if the event was consumed.
     */
    public boolean dispatchHoverEventToChildren(Component component, MotionEvent event) {
        boolean eventHandled = false;
        for (int i = component.getNbrChildren() - 1; i >= 0; i--) {
            Component child = component.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchHoverEventTo(child, event)) {
                    eventHandled = true;
                    break;
                }
            }
        }
        return eventHandled;
    }

    /**
     * Invoked on all components (and all their descendants that are scene aware). Also invokes
     * corresponding {@link LifeCycleListener components}.
     * @param width the new width of the Scene.
     * @param height the new height of the Scene.
     */
    public void dispatchSceneCreated(int width, int height) {
        // Registered listeners are notified before the components in the hierarchy. The size is
        // read once, so a listener added during the loop is not called this round.
        for (int i = 0, nbrListners = mLifeCycleListeners.size(); i < nbrListners; i++) {
            mLifeCycleListeners.get(i).onSceneCreated(this, width, height);
        }

        dispatchSceneCreated(this, width, height);
    }

    /**
     * Depth first, pre-order: a parent is notified before its children.
     */
    protected void dispatchSceneCreated(Component component, int width, int height) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onSceneCreated(this, width, height);
        }

        for (int i = 0, nbrChildren = component.getNbrChildren(); i < nbrChildren; i++) {
            dispatchSceneCreated(component.getChild(i), width, height);
        }
    }

    /**
     * Fired when the size of the view associated with this scene has changed.
     * @param previousWidth the previous width of the Scene.
     * @param previousHeight the previous height of the Scene.
     * @param width the current width of the Scene.
     * @param height the current height of the Scene.
     */
    public void dispatchSceneSizeChanged(int previousWidth, int previousHeight, int width, int height) {
        for (int i = 0, nbrListners = mLifeCycleListeners.size(); i < nbrListners; i++) {
            mLifeCycleListeners.get(i).onSceneSizeChanged(this, previousWidth, previousHeight, width, height);
        }

        dispatchSceneSizeChanged(this, previousWidth, previousHeight, width, height);
        // A size change can reset the canvas state, so the draw filter is applied again on the
        // next draw.
        mQualityChanged = true;
    }

    protected void dispatchSceneSizeChanged(Component component, int previousWidth, int previousHeight, int width, int height) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onSceneSizeChanged(this, previousWidth, previousHeight, width, height);
        }

        for (int i = 0, nbrChildren = component.getNbrChildren(); i < nbrChildren; i++) {
            dispatchSceneSizeChanged(component.getChild(i), previousWidth, previousHeight, width, height);
        }
    }

    /**
     * Fired when device configuration has changed. Dispatches the event recursively to all
     * components in the hierarchy that are lifecycle aware.
     * @param configuration the new device {@linkplain Configuration configuration}.
     */
    public void dispatchConfigurationChanged(Configuration configuration) {
        dispatchConfigurationChanged(this, configuration);
    }

    protected void dispatchConfigurationChanged(Component component, Configuration configuration) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onConfigurationChanged(this, configuration);
        }

        for (int i = 0, nbrChildren = component.getNbrChildren(); i < nbrChildren; i++) {
            dispatchConfigurationChanged(component.getChild(i), configuration);
        }
    }

    /**
     * Each thread has its own DrawingState, so drawing from more than one thread does not share
     * state.
     */
    protected DrawingState getDrawingState() {
        return mDrawingStateStack.get();
    }

    protected void update() {
        mScheduler.update();
    }

    @Override
    public void draw(Canvas canvas, float x, float y, DrawingState drawingState) {
        // The flag is cleared at the start so an invalidate during this draw, including
        // autoInvalidate below, schedules another frame.
        mNewFrameScheduled = false;
        // The view location can move between frames, so it is marked for recalculation on every
        // draw.
        mViewLocationDirty = true;

        int nbrLoadIntoTextureMemory = mLoadIntoTextureMemory.size();
        if (nbrLoadIntoTextureMemory > 0) {
            for (int i = 0; i < nbrLoadIntoTextureMemory; i++) {
                // Bitmaps are drawn once with a plain paint so they are uploaded to texture memory
                // ahead of their real use. The list is emptied afterwards so each upload happens
                // only once.
                canvas.drawBitmap(mLoadIntoTextureMemory.get(i), 0, 0, mLoadIntoTextureMemoryPaint);
            }
            mLoadIntoTextureMemory.clear();
        }

        int nbrListeners = mLifeCycleListeners.size();
        int i = 0;
        while (i < nbrListeners) {
            mLifeCycleListeners.get(i).onSceneDraw(this, canvas);
            i++;
        }

        // The draw filter is only set when quality or size has changed since the last draw, so it
        // is not reapplied on every frame.
        if (mQualityChanged) {
            mQualityChanged = false;
            if (mHighQuality) {
                canvas.setDrawFilter(mHighQualityPaintFlags);
            } else {
                canvas.setDrawFilter(mNormalQualityPaintFlags);
            }
        }

        // In high quality mode the canvas is rescaled by an insignificant amount.
        if (mHighQuality) {
            canvas.scale(1.00001f, 1.00001f);
        }

        super.draw(canvas, x, y, drawingState);
        autoInvalidate();

        // Tasks queued to run after a draw are moved into the scheduler only now, after the frame
        // has been drawn. Adding them can schedule a new update.
        if (mTasksAfterDraw != null) {
            while (!mTasksAfterDraw.isEmpty()) {
                mScheduler.addTask(mTasksAfterDraw.pollFirst());
            }
        }

        // Each overlay is taken from the back and put back at the front only if onDraw returns
        // true. After one pass the kept overlays are in their original order and the others are
        // dropped.
        synchronized (mOverlays) {
            for (i = 0, nbrListeners = mOverlays.size(); i < nbrListeners; i++) {
                Overlay overlay = mOverlays.pollLast();
                if (overlay.onDraw(canvas)) {
                    mOverlays.addFirst(overlay);
                }
            }
        }
    }

    /**
     * Mode 1 always requests a new frame. Mode 2 does so only while the scheduler has regular
     * tasks. Mode 0, or any other value, does nothing.
     */
    protected void autoInvalidate() {
        if (mAutoInvalidate != 0) {
            if (mAutoInvalidate == 2) {
                if (mScheduler.hasRegularTasks()) {
                    invalidate();
                }
            } else if (mAutoInvalidate == 1) {
                invalidate();
            }
        }
    }

    /**
     * Any task added to the scheduler starts an update loop. Because this scheduler is itself a
     * Task whose onUpdate always returns true, it can be nested in another scheduler and stays
     * registered there.
     */
    public static class SceneScheduler extends Scheduler implements Scheduler.Task {
        private final Scene mScene;

        public SceneScheduler(Scene scene) {
            mScene = scene;
        }

        @Override
        protected void onTaskAdded(Scheduler.Task task) {
            mScene.scheduleUpdate();
        }

        @Override
        public boolean onUpdate(long timeStamp) {
            update(timeStamp);
            return true;
        }
    }

    protected class UpdateRunnable implements Runnable {

        @Override
        public void run() {
            // The flag is cleared before updating so that tasks added during update() can schedule
            // the next pass.
            mNewUpdateScheduled = false;
            update();
            // While regular tasks remain, the next update is posted again, which keeps a loop
            // running once per frame.
            if (mScheduler.hasRegularTasks()) {
                scheduleUpdate();
            }
            autoInvalidate();
        }
    }

    protected static class DrawingStateStack extends ThreadLocal<DrawingState> {
        @Override
        protected DrawingState initialValue() {
            return new DrawingState();
        }
    }

    public interface Overlay {
        public boolean onDraw(Canvas canvas);
    }

    public interface LifeCycleListener {
        public void onSceneCreated(Scene scene, int w, int h);

        public void onSceneSizeChanged(Scene scene, int oldW, int oldH, int w, int h);

        public void onSceneDraw(Scene scene, Canvas canvas);

        /**
         * Fired when device configuration has changed.
         * @param scene the {@link Scene} to which the component belongs.
         * @param configuration the new device {@linkplain Configuration configuration}.
         */

        public void onConfigurationChanged(Scene scene, Configuration configuration);
    }

    /**
     * Basic interface for handling touch events in components. Most of the time, component can be
     * defined as Touchable objects in order to intercept touch events. These events are dispatched
     * to the top of the hierarchy and down the hierarchy in a sequentially correct order.
     */
    public interface Touchable {
        /**
         * The same as {@link View#onTouchEvent(MotionEvent)}.
         * @param event the {@link MotionEvent} to handle.
         * @return true if the event was handled.
         */
        public boolean onTouchEvent(MotionEvent event);

        public boolean onHoverEvent(MotionEvent event);

        /**
         * Interface to be implemented by a {@link Component} that wishes to decide if and when the
         * children of it should be allowed to receive the {@link MotionEvent} before itself. If
         * the component is activated (e.g. a menu is shown), then the component has the option to
         * do something for itself before the descendants do it.
         * @see Touchable
         */
        public interface BeforeDescendants {
            /**
             * Called before trying to dispatch the touch event to descendants in the hierarchy.
             * If true is returned, the event is intercepted by this component and not sent to
             * any of its descendants.
             * @param event the {@link MotionEvent} that is about to get dispatched.
             * @return true if the event should not be dispatched to descendants in the hierarchy.
             * @see #onTouchEvent(MotionEvent)
             */
            public boolean onTouchEventBeforeDescendants(MotionEvent event);

            /**
             * Called before trying to dispatch the hover event to descendants in the hierarchy. If
             * true is returned, the event is intercepted by this component and not sent to any of
             * its descendants
             * @param event - the {@link MotionEvent} that is about to get dispatched.
             * @return true if the event should not be dispatched to descendants in the hierarchy.
             * @see #onTouchEvent(MotionEvent)
             */
            public boolean onHoverEventBeforeDescendants(MotionEvent event);
        }

        /**
         * Interface to replace the default behavior of a parent dispatching the touch
         * event to the children. It should be used when the hierarchy requires a special handling
         * that cannot be handled by {@link BeforeDescendants} (which only affects the "before" case.
         * @see Touchable
         */
        public interface Dispatcher {
            /**
             * Called instead of dispatching the event to the children of the component, before
             * the component handles the event itself.
             * @param event the {@link MotionEvent} that is about to get dispatched.
             * @return true if the event was consumed, in which case the component itself does
             * not receive it.
             */
            public boolean onDispatchTouchEvent(MotionEvent event);

            /**
             * Called instead of dispatching the hover event to the children of the component,
             * before the component handles the event itself.
             * @param event the {@link MotionEvent} that is about to get dispatched.
             * @return true if the event was consumed, in which case the component itself does
             * not receive it.
             */
            public boolean onDispatchHoverEvent(MotionEvent event);
        }
    }
}

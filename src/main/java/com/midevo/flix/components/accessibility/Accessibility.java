package com.midevo.flix.components.accessibility;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;

/**
 * Helper for handling accessibility support.
 * <br /><br />
 * Set it up with {@code SceneView.setupAccessibility()}, then use {@link #isEnabled()} to check
 * whether accessibility is active before sending events or announcements.
 * <br /><br />
 * See {@link #attachTo(android.view.ViewGroup)}.
 */
public class Accessibility {
    private final AccessibilityManager mAccessibilityManager;
    private final View mAccessibilityView;

    /**
     * Set up the accessibility facilities using {@code context}. The view isn't
     * attached by default.
     */
    public Accessibility(Context context) {
        // The manager is cached once; isEnabled() still queries it on every call, so the enabled
        // state can change after construction.
        mAccessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // One hidden view stands in for the whole scene; every event, announcement, action and
        // sound effect below is routed through it.
        mAccessibilityView = new AccessibilityDelegateView(context);
        // A click listener makes the view clickable, so ACTION_CLICK from performAction has
        // something to act on.
        mAccessibilityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing, only makes the view clickable.
            }
        });
    }

    /**
     * Adds the accessibility view to the specified {@link ViewGroup}. {@link #detach()} must be called before this
     * object can be attached again.
     */
    public void attachTo(ViewGroup view) {
        // ViewGroup.addView throws if the view already has a parent, which is why detach() must
        // come first.
        view.addView(mAccessibilityView);
    }

    /**
     * Removes the accessibility view from any {@link ViewGroup} it was previously attached to.
     */
    public void detach() {
        // With no parent this does nothing, so detach() may be called repeatedly.
        if (mAccessibilityView.getParent() instanceof ViewGroup) {
            ((ViewGroup)mAccessibilityView.getParent()).removeView(mAccessibilityView);
        }
    }

    /**
     * Sends an accessibility event to the accessibility system
     * 
     * @param eventType AccessibilityEvent type, like
     *            {@link android.view.accessibility.AccessibilityEvent#TYPE_VIEW_FOCUSED}.
     * @param description What the view will announce, like "This control
     *            does this and such".
     */
    public void sendEvent(int eventType, String description) {
        // Nothing is sent while detached or while accessibility is off; the description is not
        // even stored then.
        if (isEnabled()) {
            // The description goes with the posted runnable and is set when the event is sent.
            AccessibilityRunnable r = AccessibilityRunnable.obtain(AccessibilityRunnable.TYPE_SEND_EVENT,
                    mAccessibilityView, eventType, null, description);
            // post() returns false when the view can't queue the runnable, for example while
            // detached; it then runs on the calling thread instead of being dropped.
            if (!mAccessibilityView.post(r)) {
                r.run();
            }
        }
    }
    
    /**
     * Announces the text through the accessibility system.
     * <p>
     * Unlike {@link #sendEvent(int, String)}, which sends an accessibility event with the text as
     * content description, this calls {@code announceForAccessibility}.
     * </p>
     */
    public void announce(String text) {
        if (isEnabled()) {
            // Reset the content description before announcing.
            mAccessibilityView.setContentDescription("");
            AccessibilityRunnable r = AccessibilityRunnable.obtain(AccessibilityRunnable.TYPE_ANNOUNCE,
                    mAccessibilityView, 0, null, text);
            if (!mAccessibilityView.post(r)) {
                r.run();
            }
        }
    }

    /**
     * Performs actions on the Accessibility view. See {@link #performAction(int, Bundle)}.
     */
    public void performAction(int action) {
        performAction(action, null);
    }

    /**
     * Performs actions on the Accessibility view. The actions are the {@code ACTION_} constants in
     * {@link android.view.accessibility.AccessibilityNodeInfo}.
     * <p>
     * Some relevant actions:
     * <ul>
     *    <li>{@link android.view.accessibility.AccessibilityNodeInfo#ACTION_CLICK}</li>
     *    <li>{@link android.view.accessibility.AccessibilityNodeInfo#ACTION_ACCESSIBILITY_FOCUS}</li>
     *    <li>{@link android.view.accessibility.AccessibilityNodeInfo#ACTION_CLEAR_ACCESSIBILITY_FOCUS}</li>
     * </ul>
     * </p>
     * @param action Action to perform.
     * @param args Arguments for the action or null.
     */
    public void performAction(int action, Bundle args) {
        // Unlike sendEvent and announce, this does not check isEnabled(), so it runs even when
        // accessibility is off or the view is detached.
        AccessibilityRunnable r = AccessibilityRunnable.obtain(AccessibilityRunnable.TYPE_ACTION, mAccessibilityView,
                action, args, null);
        if (!mAccessibilityView.post(r)) {
            r.run();
        }
    }
    
    /**
     * Plays a sound effect, similar to {@link View#playSoundEffect(int)}.
     * @param effectConstant The arbitrary constant value representing the sound effect to play.
     *   Using values that are not constants in {@code android.view.SoundEffectConstants}
     *   might result in undefined behavior if the sounds are set by a theme.
     * 
     * @see android.view.SoundEffectConstants
     */
    public void playSoundEffect(int effectConstant) {
        // Also not gated by isEnabled(); the sound comes from the hidden view whether or not a
        // service is running.
        AccessibilityRunnable r = AccessibilityRunnable.obtain(AccessibilityRunnable.TYPE_SOUND_EFFECT, mAccessibilityView,
                effectConstant, null, null);
        if (!mAccessibilityView.post(r)) {
            r.run();
        }
    }

    /**
     * Returns true if accessibility features are enabled and the accessibility view is attached.
     */
    public boolean isEnabled() {
        // Both conditions are required; a detached view has no window to dispatch events from.
        return mAccessibilityManager.isEnabled() && mAccessibilityView.getParent() != null;
    }

    /**
     * A View that always reports itself as focused so the accessibility system
     * will do its stuff on it. Needed to mainly generate events and sending them.
     */
    protected static class AccessibilityDelegateView extends View {

        public AccessibilityDelegateView(Context context) {
            super(context);
        }

        @Override
        public boolean isShown() {
            // Shown whenever attached.
            return getParent() != null;
        }
        
        @Override
        public boolean isFocused() {
            // Always focused, so events such as TYPE_VIEW_FOCUSED are taken to come from a focused
            // view.
            return true;
        }
        //@formatter:off
        @Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }
        /**
         * The view is invisible and ignores input: it draws nothing and consumes no touch or
         * generic motion events, so the real scene underneath gets them.
         */
        @Override protected void dispatchDraw(Canvas canvas) { }
        @Override public void draw(Canvas canvas) { }
        @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {return false;}
        //@formatter:on
    }

    /**
     * Runnable for sending events to be able to send events from/on the correct thread by using
     * {@link View#post(Runnable)} on the accessibility view.
     * <p>
     * Simple pooling is done.
     * </p>
     */
    protected static class AccessibilityRunnable implements Runnable {
        public static final int TYPE_SEND_EVENT = 1;
        public static final int TYPE_ANNOUNCE = 2;
        public static final int TYPE_ACTION = 3;
        public static final int TYPE_SOUND_EFFECT = 4;
        
        /**
         * Shared by all instances and guarded by its own lock, since obtain and recycle may run on
         * different threads. The pool has no size limit.
         */
        protected static final ArrayList<AccessibilityRunnable> sPool = new ArrayList<AccessibilityRunnable>();

        protected int mAction;
        protected Bundle mArguments;
        protected View mAccessibilityView;
        protected int mType;
        protected String mDescription;

        private AccessibilityRunnable() {
        }

        /**
         * action holds the event type, action id or sound constant depending on type; description
         * is used only by TYPE_SEND_EVENT and TYPE_ANNOUNCE.
         */
        public static AccessibilityRunnable obtain(int type, View view, int action, Bundle args, String description) {
            AccessibilityRunnable r;
            synchronized (sPool) {
                if (sPool.isEmpty()) {
                    r = new AccessibilityRunnable();
                } else {
                    r = sPool.remove(sPool.size() - 1);
                }
            }
            r.set(type, view, action, args, description);
            return r;
        }
        
        public static void recycle(AccessibilityRunnable runnable) {
            if (runnable != null) {
                // References are cleared before pooling so a pooled runnable holds no view or
                // Bundle.
                runnable.set(0, null, 0, null, null);
                synchronized (sPool) {
                    sPool.add(runnable);
                }
            }
        }
        
        protected void set(int type, View view, int action, Bundle args, String description) {
            mType = type;
            mAccessibilityView = view;
            mAction = action;
            mArguments = args;
            mDescription = description;
        }
        
        @Override
        public void run() {
            // An unknown type, including the 0 left by recycle, does nothing.
            switch (mType) {
            case TYPE_ACTION:
                mAccessibilityView.performAccessibilityAction(mAction, mArguments);
                break;
            case TYPE_SEND_EVENT:
                mAccessibilityView.setContentDescription(mDescription);
                mAccessibilityView.sendAccessibilityEvent(mAction);
                break;
            case TYPE_SOUND_EFFECT:
                mAccessibilityView.playSoundEffect(mAction);
                break;
            case TYPE_ANNOUNCE:
                mAccessibilityView.announceForAccessibility(mDescription);
                break;
            default:
                break;
            }
            // Recycles itself after one run; the caller must not keep or post the same instance
            // again.
            recycle(this);
        }
    }
}

package com.midevo.flix.components.accessibility;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;

/**
 * A {@link Button} that supports some {@link Accessibility} features, mainly focusing and clicking
 * through a {@link KeyboardFocusManager}. To add these features, make
 * sure to use {@code SceneView.setupAccessibility()} or it'll throw exceptions
 * as soon as accessibility events needs to be generated.
 * <p>
 * <em>Implementation note:</em> keyboard focus events are forwarded to any
 * {@link AccessibleButtonListener}s before the button's own default handling.
 * </p>
 */
public class AccessibleButton extends Button implements KeyboardFocusManager.Focusable {
        
    protected Paint mAccessibilityPaint;
    protected String mDescription;
    protected int mDisabledKeyboardEvents;
    protected boolean mFocusedInAccessibility;
    
    /**
     * @see Button#Button(Scene)
     */
    public AccessibleButton(Scene scene) {
        super(scene);
    }

    /**
     * @see Button#Button(Scene, float, float)
     */
    public AccessibleButton(Scene scene, float width, float height) {
        super(scene, width, height);
    }

    /**
     * Sets the description/"content description" which will be used to describe the button to those accessibility services
     * that can't render touch screens and similar.
     */
    public void setDescription(String description) {
        mDescription = description;
    }
    
    /**
     * Returns the description of the button.
     */
    public String getDescription() {
        return mDescription;
    }
        
    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager mgr, int event, Component focused, int fromDirection) {
        boolean result = false;
        
        // Forward event to listeners first.
        int nbrListeners = mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            ButtonListener listener = mButtonListeners.get(i);
            if (listener instanceof AccessibleButtonListener) {
                result |= ((AccessibleButtonListener)listener).
                        onKeyboardFocusEvent(this, mgr, event, fromDirection);
            }
        }
        
        // Then the default handling.
        switch (event & ~mDisabledKeyboardEvents) {
        case KeyboardFocusManager.KEY_EVENT_CLICK:
            // This calls super.click rather than click(), because click() would play the sound a
            // second time.
            makeClickSound();
            // A keyboard click has no touch point, so (0, 0) is passed.
            super.click(0, 0);
            break;
        case KeyboardFocusManager.KEY_EVENT_LOST_FOCUS:
            if (fromDirection != 0) {
                // Play a little sound noting the focus has been moved when arrow keys are used.
                getAccessibility().playSoundEffect(SoundEffectConstants.getContantForFocusDirection(fromDirection));
            }
            break;
        case KeyboardFocusManager.KEY_EVENT_GAIN_FOCUS:
            // Throws IllegalStateException from getAccessibility() if the scene has no
            // Accessibility set up.
            getAccessibility().sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED, getDescription());
            break;
        default:
            break;
        }
        return result;
    }
    
    /**
     * Plays a click sound before actually calling {@code click}.
     */
    @Override
    public void click(float touchX, float touchY) {
        makeClickSound();
        super.click(touchX, touchY);
    }
    
    /**
     * Plays a "regular" click sound.
     */
    protected void makeClickSound() {
        // The click sound comes from performing ACTION_CLICK on the hidden view, which is
        // clickable through its no-op listener.
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);        
    }
    
    /**
     * Gives accessibility focus to the accessibility view and clears it again, so no other view keeps it.
     */
    private void clearFocusFromExternalViews() {
        // Focusing the hidden view takes accessibility focus away from any other view; clearing it
        // right after leaves no view holding it.
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);        
    }    

    @Override
    public void hoverEnter() {
        // Flag ourselves as focused and make sure to unflag the previously flagged
        // so the relevant highlighting can occur in onDraw.
        
        // Announce before the rest.
        getAccessibility().announce(getDescription());
        
        // The paint is created lazily on the first hover; onDraw only uses it while
        // mFocusedInAccessibility is true, which is set below.
        if (mAccessibilityPaint == null) {
            mAccessibilityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            DisplayMetrics dm = mScene.getContext().getResources().getDisplayMetrics();
            // A 4 dp stroke; at density 2.0 that is 8 px, with dashes of 8 px on and 4 px off.
            float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
            mAccessibilityPaint.setColor(0xff007f00);
            mAccessibilityPaint.setStrokeWidth(stroke);
            mAccessibilityPaint.setStyle(Paint.Style.STROKE);
            mAccessibilityPaint.setStrokeJoin(Paint.Join.ROUND);
            mAccessibilityPaint.setPathEffect(new DashPathEffect(new float[]{stroke, stroke/2}, 1));
        }
        // The scene property records the single highlighted button, so moving to a new button
        // clears the old one's flag.
        Object property = getScene().getProperty("AccessibleButton.CurrentlyFocusedInAccessibility");
        if (property instanceof AccessibleButton) {
            ((AccessibleButton)property).mFocusedInAccessibility = false;
        }
        mFocusedInAccessibility = true;
        getScene().setProperty("AccessibleButton.CurrentlyFocusedInAccessibility", this);
        
        // The whole scene is invalidated because both the old and the new button must redraw.
        getScene().invalidate();
        
        clearFocusFromExternalViews();
        super.hoverEnter();
    }
    
    protected Accessibility getAccessibility() {
        Accessibility access = mScene.getAccessibility();
        if (access == null) {
            throw new IllegalStateException("Accessibility not set up. Use SceneView.setupAccessibility()");
        }
        return access;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The highlight is drawn only while accessibility is enabled; the flag can stay set after
        // it is switched off.
        if (mFocusedInAccessibility && getAccessibility().isEnabled()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mAccessibilityPaint);
        }
    }
}

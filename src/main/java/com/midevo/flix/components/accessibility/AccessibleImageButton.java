package com.midevo.flix.components.accessibility;

import android.graphics.BitmapFactory;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ImageButton;
import com.midevo.flix.components.Scene;

/**
 * An {@link ImageButton} whose internal button is an {@link AccessibleButton}, supporting some
 * {@link Accessibility} features, mainly focusing and clicking. To add these features, make
 * sure to use {@code SceneView.setupAccessibility()} or it'll throw exceptions
 * as soon as accessibility events needs to be generated.
 */
public class AccessibleImageButton extends ImageButton implements AccessibleButtonListener {

    public AccessibleImageButton(Scene scene) {
        // The null arguments are passed to the ImageButton constructor unchanged.
        super(scene, null, null);
    }

    /**
     * @see ImageButton#ImageButton(Scene, int, int, BitmapFactory.Options)
     */
    public AccessibleImageButton(Scene scene, int drawableResource, BitmapFactory.Options options) {
        super(scene, drawableResource, 0, options);
    }    
    
    @Override
    protected Button createInternalButton(Scene scene) {
        // Runs while ImageButton is being built. setDescription casts mButton to AccessibleButton,
        // so this override must keep returning one.
        return new AccessibleButton(scene);
    }
    
    /**
     * See {@link AccessibleButton#setDescription(String)}.
     */
    public void setDescription(String description) {
        ((AccessibleButton)mButton).setDescription(description);
    }
        
    @Override
    public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager mgr, int event, int fromDirection) {
        // No special handling.
        return false;
    }    
}

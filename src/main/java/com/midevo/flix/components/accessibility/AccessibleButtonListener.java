package com.midevo.flix.components.accessibility;

import com.midevo.flix.components.ButtonListener;

/**
 * Basically just a {@link ButtonListener} with an accessibility-oriented up-call {@link #onKeyboardFocusEvent}.
 */
public interface AccessibleButtonListener extends ButtonListener {
    
    /**
     * Called upon keyboard focus events on the button.<br>
     * See {@link KeyboardFocusManager.Focusable#onKeyboardFocusEvent}.
     * 
     * @param button The button which the event was performed upon.
     * @param source The {@link KeyboardFocusManager} used to change focus.
     * @param event Key event type.
     * @param direction Direction where focus was moved from, or {@code 0} if it was not relevant / no focus was moved.
     * 
     * @return {@code true} if the event was consumed, in which case the focus manager's default handling is skipped.
     * 
     * @see AccessibleButton#getAccessibility()
     */
    public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager source, int event, int direction);
}

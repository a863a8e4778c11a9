package com.midevo.home;

import com.midevo.flix.components.Component;

/**
 * Listener interface for component focus changes.
 */
public interface ComponentFocusListener {
    /**
    * Called when something has happened which should trigger focus to be
    * given to the given component.
    * @param component The component which got focus.
    */
   public void onComponentFocused(Component component);
}

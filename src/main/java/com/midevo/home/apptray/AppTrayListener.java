package com.midevo.home.apptray;

/**
 * Lets other code close the AppTray.
 */
public interface AppTrayListener {
    /**
     * Closes the AppTray.
     * @param animate true if closing the AppTray should be animated, false otherwise.
     */
    public void closeAppTray(boolean animate);
}

package com.midevo.home.desktop;

/**
 * Callback for requests to show or hide the Application Tray.
 */
public interface DesktopListener {

    /**
     * Called to tell the listener that the callee wants to open or close the
     * Application Tray.
     *
     * @param show If true, will open the Application Tray. If false, will close it.
     * @param snap If true, the change happens immediately. Otherwise, the
     *            transition to the new state is animated.
     */
    public void showApptray(boolean show, boolean snap);
}

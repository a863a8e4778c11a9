package com.midevo.home;

import android.app.Activity;

/**
 * Interface representing functionality for handling fragments.
 */

public interface FragmentHandler {

    Activity getActivityContext();

    /**
     * Shows the status bar when true, hides it when false.
     */
    void showStatusBar(boolean show);

    boolean isStatusBarShown();

    boolean hasOpenDialog();
}

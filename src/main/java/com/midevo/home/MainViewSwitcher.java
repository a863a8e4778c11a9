/*
 * Toggles between desktop and app tray: each call hides one, shows the other with the same animate
 * flag, and returns the shown one as MainView's current resident.
 */
package com.midevo.home;

import com.midevo.home.apptray.AppTray;
import com.midevo.home.desktop.Desktop;
import com.midevo.home.mainview.MainViewResident;

public class MainViewSwitcher {
    private final Desktop mDesktop;
    private final AppTray mAppTray;

    public MainViewSwitcher(Desktop desktop, AppTray appTray) {
        mDesktop = desktop;
        mAppTray = appTray;
    }

    public MainViewResident setAppTray(boolean animate, boolean animateBackground) {
        mDesktop.hide(animate);
        // The app tray's background dim animates only when the switch itself is animated.
        mAppTray.setAnimateBackgroundDim(animate && animateBackground);
        mAppTray.show(animate);
        return mAppTray;
    }

    public MainViewResident setDesktop(boolean animate) {
        mAppTray.hide(animate);
        mDesktop.show(animate);
        return mDesktop;
    }
}

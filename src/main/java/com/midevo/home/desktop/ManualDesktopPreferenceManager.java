/*
 * Supplies the manual desktop's fixed layout rules: the default home page and page count come from
 * integer resources, and there is a cap of seven pages. Items may be pushed around, non-empty
 * pages deleted, apps added and the app tray key shown, while auto-packing stays off.
 */
package com.midevo.home.desktop;

import android.content.Context;

import com.midevo.home.R;

public class ManualDesktopPreferenceManager extends DesktopPreferenceManager {

    public ManualDesktopPreferenceManager(Context context) {
        super(context);
    }

    @Override
    public int getDefaultHomePage() {
        return mContext.getResources().getInteger(R.integer.default_home_desktop_page);
    }

    @Override
    public int getDefaultNbrOfPages() {
        return mContext.getResources().getInteger(R.integer.min_nbr_desktop_pages);
    }

    @Override
    protected String getSharedPreferencesKey() {
        // Name of the shared preferences that this manager's settings are stored under.
        return "home_desktop_preferences";
    }

    @Override
    protected int getMaxNumberOfPages() {
        return 7;
    }

    @Override
    public boolean allowPushingAroundItems() {
        return true;
    }

    @Override
    public boolean allowDeletionOfPageContainingItems() {
        return true;
    }

    @Override
    public boolean allowAutoPackingOfItems() {
        return false;
    }

    @Override
    public boolean allowUserToAddAppsToDesktop() {
        return true;
    }

    @Override
    public boolean allowAppTrayKeyToBeVisible() {
        return true;
    }

    @Override
    public int getDesktopEnterTipId() {
        return 0;
    }
}

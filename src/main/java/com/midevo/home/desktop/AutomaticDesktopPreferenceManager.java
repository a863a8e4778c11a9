/*
 * Preference settings for the automatic desktop. The default home page and page count come from
 * the automatic integer resources, and the values are stored under their own shared-preferences
 * key. Up to 200 pages are allowed. Pushing items around and auto-packing are permitted, while
 * deleting pages that contain items, user-added apps and a visible app tray key are not.
 */
package com.midevo.home.desktop;

import android.content.Context;

import com.midevo.home.R;

/**
 * Preference manager to be used when we are in Automatic Desktop mode.
 */
public class AutomaticDesktopPreferenceManager extends
        DesktopPreferenceManager {

    public AutomaticDesktopPreferenceManager(Context context) {
        super(context);
    }

    @Override
    public int getDefaultHomePage() {
        return mContext.getResources().getInteger(R.integer.default_home_desktop_page_automatic);
    }

    @Override
    public int getDefaultNbrOfPages() {
        return mContext.getResources()
                .getInteger(R.integer.default_nbr_desktop_pages_automatic);
    }

    @Override
    protected String getSharedPreferencesKey() {
        return "home_desktop_preferences_desktop_automatic";
    }

    @Override
    protected int getMaxNumberOfPages() {
        return 200;
    }

    @Override
    public boolean allowPushingAroundItems() {
        return true;
    }

    @Override
    public boolean allowDeletionOfPageContainingItems() {
        return false;
    }

    @Override
    public boolean allowAutoPackingOfItems() {
        return true;
    }

    @Override
    public boolean allowUserToAddAppsToDesktop() {
        return false;
    }

    @Override
    public boolean allowAppTrayKeyToBeVisible() {
        return false;
    }

    @Override
    public int getDesktopEnterTipId() {
        return 1;
    }

}

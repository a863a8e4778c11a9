package com.midevo.home.desktop;

/**
 * Interface for retrieving desktop preferences.
 */
public interface DesktopPreferences {

    /**
     * Returns the launcher desktop enter tip.
     * @return a tip id
     */
    int getDesktopEnterTipId();

    boolean allowPushingAroundItems();

    boolean allowUserToAddAppsToDesktop();

    boolean allowAppTrayKeyToBeVisible();

    boolean allowAutoPackingOfItems();

    /**
     * When false, a page can only be deleted while it has no items.
     */
    boolean allowDeletionOfPageContainingItems();
}

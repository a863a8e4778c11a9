package com.midevo.home;

/**
 * Common base of the main home sections (desktop, app tray and stage). It gives the life-cycle
 * hooks of {@link com.midevo.home.mainview.MainViewResident} that a section does not need a no-op
 * default, so each section overrides only the ones it uses.
 */
public abstract class LifeCycleBase {

    /**
     * All three hooks are empty here, so an override need not call super.
     */
    public void onCreate() {
    }

    public void onDetach() {
    }

    public void onDestroy() {
    }
}

package com.midevo.home.model;

import android.os.UserHandle;

/**
 * A listener to be notified when items in a package or packages change or
 * become available or unavailable.
 */
public interface OnPackageChangeListener {
    /**
     * Called when a package with the specified package name is added.
     *
     * @param packageName The package name of the added package
     * @param user Owner of package
     */
    public void onPackageAdded(String packageName, UserHandle user);

    /**
     * Called when a package with the specified package name is removed.
     *
     * @param packageName The package name of the removed package
     * @param user Owner of package
     */
    public void onPackageRemoved(String packageName, UserHandle user);

    /**
     * Called when a package with the specified package name is changed.
     *
     * @param packageName The package name of the changed package
     * @param user Owner of package
     */
    public void onPackageChanged(String packageName, UserHandle user);

    /**
     * Called when one or many packages become unavailable.
     *
     * @param packageNames Packages that has become unavailable
     * @param user Owner
     */
    public void onPackagesUnavailable(String[] packageNames, UserHandle user);

    /**
     * Called when one or many packages become available.
     *
     * @param packageNames Packages that has become available
     * @param user Owner
     */
    public void onPackagesAvailable(String[] packageNames, UserHandle user);
}

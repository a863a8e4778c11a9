/*
 * Passes managed-profile broadcasts on to the package handler, sending the user to profileAdded or
 * profileRemoved according to the action; any other action is ignored.
 */
package com.midevo.home.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

/**
 * Forwards managed profiles that are added or removed to the package handler.
 */
public class ProfileReceiver extends BroadcastReceiver {
    private final PackageHandler mPackageHandler;

    public ProfileReceiver(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The user is read before the action is checked and is passed on as it is, even when the
        // extra is absent.
        UserHandle user = intent.getParcelableExtra(Intent.EXTRA_USER);
        if (Intent.ACTION_MANAGED_PROFILE_ADDED.equals(intent.getAction())) {
            mPackageHandler.profileAdded(user);
        } else if (Intent.ACTION_MANAGED_PROFILE_REMOVED.equals(intent.getAction())) {
            mPackageHandler.profileRemoved(user);
        }
    }
}

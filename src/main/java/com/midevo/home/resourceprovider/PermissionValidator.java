package com.midevo.home.resourceprovider;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.UserHandle;

import java.util.List;

/**
 * The PermissionValidator class deals with permissions handling.
 */
public class PermissionValidator {
    /**
     * Verifies if the caller holds the required permission.
     *
     * @param context the context.
     * @return true if the caller holds the required permission.
     */
    public boolean hasInsertBadgePermission(Context context) {
        // The proxy permission also grants plain insert access.
        return hasPermission(context, "com.midevo.home.permission.PROVIDER_INSERT_BADGE") ||
                hasInsertBadgeProxyPermission(context);
    }

    /**
     * Verifies if the caller holds the proxy permission.
     *
     * @param context the context.
     * @return true if the caller holds the proxy permission.
     */
    public boolean hasInsertBadgeProxyPermission(Context context) {
        return hasPermission(context, "com.midevo.home.permission.PROVIDER_INSERT_BADGE_PROXY");
    }

    /**
     * Verifies if the caller holds the required badge read permission.
     *
     * @param context the context.
     * @return true if the caller holds the required badge read permission.
     */
    public boolean hasReadBadgePermission(Context context) {
        return hasPermission(context, "com.midevo.home.permission.PROVIDER_READ_BADGE");
    }

    /**
     * Permission is granted if any package sharing the calling UID holds it; a UID with no
     * packages has none.
     */
    private boolean hasPermission(Context context, String permission) {
        String[] callerPackages = getCallerPackages(context);

        if (callerPackages != null) {
            for (String callerPackage : callerPackages) {
                if (context.getPackageManager().checkPermission(permission, callerPackage)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Verifies that a package maps to the calling UID.
     *
     * @param context the context.
     * @param packageToVerify the package to verify.
     * @return true if the package belongs to the calling uid.
     */
    public boolean verifyPackageBelongsToCallingUid(Context context, String packageToVerify) {
        String[] callerPackages = getCallerPackages(context);

        // A null package name or an unknown calling UID never matches.
        if (callerPackages != null && packageToVerify != null) {
            for (String callerPackage : callerPackages) {
                if (packageToVerify.equals(callerPackage)) {
                    return true;
                }
            }
        }

        return false;
    }

    private String[] getCallerPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Uses the Binder calling UID, so it reflects the remote caller only while handling an
        // incoming call.
        return packageManager.getPackagesForUid(Binder.getCallingUid());
    }

    /**
     * Tells if an activity is a launcher activity.
     *
     * @param context the context.
     * @param packageName the package name.
     * @param activityName the activity name.
     * @param user the user.
     * @return true if the activity is a launcher activity.
     */
    public boolean isLauncherActivity(Context context, String packageName, String activityName,
            UserHandle user) {
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // Only activities LauncherApps returns for this package and user can match; names are
        // compared exactly.
        List<LauncherActivityInfo> activityList = launcherApps.getActivityList(packageName, user);
        for (LauncherActivityInfo info : activityList) {
            if (info.getName().equals(activityName)) {
                return true;
            }
        }

        return false;
    }
}

/*
 * Static shortcut helpers. One turns a launcher shortcut into an ActivityItem when its package,
 * class and user are all known. The other starts a shortcut's intent as a new task, sending
 * ACTION_CALL intents through PermissionManager.
 */
package com.midevo.home.shortcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.widget.Toast;

import com.sonyericssonm.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.permissions.PermissionManager;

public class ShortcutUtils {

    public static ActivityItem createLauncherActivityFromShortcut(ShortcutItem item) {
        ActivityItem activityItem = null;
        if (item.isLauncherShortcut()) {
            String packageName = item.getPackageName();
            String className = item.getClassName();
            UserHandle user = item.getUser();
            // Null is returned for a shortcut that is not a launcher shortcut, or when any of the
            // three parts is missing.
            if (packageName != null && className != null && user != null) {
                activityItem = new ActivityItem(packageName, className, user);
            }
        }
        return activityItem;
    }

    public static void launchShortcut(ShortcutItem item, Bundle optionsBundle, Context context) {
        Intent intent = item.getIntent();
        if (intent != null) {
            try {
                launchShortcut(intent, optionsBundle, context);
            } catch (Exception e) {
                Toast.makeText(context, R.string.no_application_package_error, Toast.LENGTH_SHORT)
                .show();
            }
        }
    }

    public static void launchShortcut(Intent intent, Bundle optionsBundle, Context context) throws Exception {
        // The flag is added to the caller's own intent object, and it lets the launch work from a
        // context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Intent.ACTION_CALL.equals(intent.getAction())) {
                // ACTION_CALL intents are not started here but handed to PermissionManager
                // together with the options bundle.
                PermissionManager inst = PermissionManager.getInstance(context.getApplicationContext());
                inst.checkCallPhonePermissionAndStartActivityIfAble(intent, optionsBundle);
        } else {
            context.startActivity(intent, optionsBundle);
        }
    }

}

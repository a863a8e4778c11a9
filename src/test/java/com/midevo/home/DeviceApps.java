/*
 * Installs fake launchable apps into Robolectric's package manager and LauncherApps shadows, so
 * the home screen sees them as a phone would list them. Each install registers a package and an
 * exported activity with a MAIN/LAUNCHER filter. It also registers a solid-coloured 48x48 icon,
 * then wraps the activity in a LauncherActivityInfo filed under a given user. installAll feeds the
 * APPS table through install and pairs each row with the colour at the same index.
 */
package com.midevo.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.os.UserHandle;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: launchable apps put on the Robolectric device as a phone has them, through its
 * package manager and LauncherApps. These are the apps the default customization places.
 */
public final class DeviceApps {

    /**
     * Each row holds the package, the activity class and the label, in that order; installAll
     * reads indexes 0, 1 and 2.
     */
    public static final String[][] APPS = {
            {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone"},
            {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts"},
            {"com.android.messaging",
                    "com.android.messaging.ui.conversationlist.ConversationListActivity", "Messages"},
            {"com.android.browser", "com.android.browser.BrowserActivity", "Browser"},
            {"com.android.camera2", "com.android.camera.CameraLauncher", "Camera"},
            {"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar"},
            {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
            {"com.android.settings", "com.android.settings.Settings", "Settings"},
            {"com.example.notes", "com.example.notes.NotesActivity", "Notes"},
    };

    /**
     * One colour per APPS row, matched by index, so this array must be at least as long as APPS;
     * both hold nine entries.
     */
    private static final int[] COLORS = {0xff2e7d32, 0xff1565c0, 0xfff9a825, 0xffef6c00,
            0xff6a1b9a, 0xffc62828, 0xff00838f, 0xff546e7a, 0xffad1457};

    /**
     * Holds only static helpers, so no instances are made.
     */
    private DeviceApps() {
    }

    /**
     * Installs every APPS row for the device's own user.
     */
    public static void installAll(Context context) {
        for (int i = 0; i < APPS.length; i++) {
            install(context, APPS[i][0], APPS[i][1], APPS[i][2], COLORS[i]);
        }
    }

    public static ComponentName install(Context context, String pkg, String cls, String label,
            int color) {
        // Same as the user overload, with the process's own user.
        return install(context, pkg, cls, label, color, Process.myUserHandle());
    }

    /** As above, for the given user: a work profile's app when it is not the device's user. */
    public static ComponentName install(Context context, String pkg, String cls, String label,
            int color, UserHandle user) {
        ComponentName component = new ComponentName(pkg, cls);
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        info.firstInstallTime = System.currentTimeMillis();
        // The package is registered before its activity, filter and icon are added to it.
        shadowOf(context.getPackageManager()).installPackage(info);
        ActivityInfo activity = shadowOf(context.getPackageManager())
                .addActivityIfNotPresent(component);
        // Gives the activity the same label as its application and marks it exported.
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.exported = true;
        // This icon resource id is the key that addDrawableResolution uses below to hand back the
        // coloured bitmap for this package.
        activity.icon = 1;
        // MAIN with the LAUNCHER category is the filter that makes the activity show up as
        // launchable.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        shadowOf(context.getPackageManager()).addDrawableResolution(pkg, activity.icon,
                new BitmapDrawable(context.getResources(), icon));

        // Binds the activity to the given user; a user other than the device's own makes this a
        // work-profile app.
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(activity,
                new IncrementalStatesInfo(false, 1f, 0), user);
        // The LauncherActivityInfo constructor that takes a Context and the internal info is
        // reached through ReflectionHelpers rather than called directly.
        LauncherActivityInfo launcherInfo = ReflectionHelpers.callConstructor(
                LauncherActivityInfo.class, ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal));
        // Files the entry under the given user, so LauncherApps lists it for that user's profile.
        shadowOf(context.getSystemService(LauncherApps.class)).addActivity(user, launcherInfo);
        // Callers use the returned component to identify the app they installed.
        return component;
    }
}

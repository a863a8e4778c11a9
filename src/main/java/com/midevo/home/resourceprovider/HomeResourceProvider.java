/*
 * Lets other apps set and read launcher badge counts through a content provider with one path.
 * Every URI goes through the static matcher, so anything but the badge path is rejected with
 * IllegalArgumentException, and update and delete always throw. Inserts check the caller's
 * permission and the target activity through the validator, clamp the count, then hand it to the
 * badge manager. Queries check the read permission, then copy stored activity badges into an
 * in-memory cursor.
 */
package com.midevo.home.resourceprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.UserHandle;
import android.util.Log;

import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;

import java.util.Map;
import java.util.Set;

/**
 * {@link HomeResourceProvider} is a {@link ContentProvider} for supplying Home with resources. Each
 * resource is handled as a sub-provider that responds to URIs under a specific path.
 */
public class HomeResourceProvider extends ContentProvider {

    /**
     * Unregistered URIs match NO_MATCH, which falls to the default branch of each switch and
     * throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int BADGE = 0;

    static {
        // This authority and path equal those in BadgeProviderContract's CONTENT_URI, so that URI
        // resolves to BADGE.
        sUriMatcher.addURI("com.midevo.home.resourceprovider", "badge", BADGE);
    }

    /**
     * All permission and activity checks go through this one instance; being protected and
     * non-final, it can be replaced from a subclass or the same package.
     */
    protected PermissionValidator mPermissionValidator = new PermissionValidator();

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; storage and the badge manager are looked up on each call.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sUriMatcher.match(uri)) {
            case BADGE:
                return insertBadge(uri, values);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case BADGE:
                return queryBadges(uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case BADGE:
                return "vnd.android.cursor.dir/vnd.com.midevo.home.resourceprovider.badge";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Uri insertBadge(Uri uri, ContentValues values) {
        Context context = getContext();

        // Either the insert permission or the proxy permission passes this check, and it runs
        // before any value is read.
        if (!mPermissionValidator.hasInsertBadgePermission(context)) {
            throw new SecurityException("Missing permission to insert badges");
        }

        String packageName = values.getAsString("package_name");
        String activityName = values.getAsString("activity_name");
        // The user comes from the Binder call, not from the values, so the badge is checked and
        // stored for the calling user.
        UserHandle user = Binder.getCallingUserHandle();
        // Runs before the count is read, so a bad package, activity or owner is reported even when
        // the count is also invalid.
        checkActivity(packageName, activityName, user);

        Integer badgeCountInteger = values.getAsInteger("badge_count");
        if (badgeCountInteger == null) {
            throw new IllegalArgumentException("Badge count is null");
        } else if (badgeCountInteger < 0) {
            throw new IllegalArgumentException("Badge count is negative");
        } else {
            // Counts above 999 are capped, so 1500 is stored as "999"; 0 passes through unchanged.
            badgeCountInteger = Math.min(badgeCountInteger, 999);
        }

        String badgeCountString = String.valueOf(badgeCountInteger);
        // A zero count still goes to the badge manager, as the string "0" with visibility false.
        boolean isBadgeVisible = (badgeCountInteger != 0);
        BadgeManager badgeManager = StorageManager.getBadgeManager(context.getApplicationContext());
        badgeManager.handleNewBadge(packageName, activityName, user, isBadgeVisible, badgeCountString);

        // Always returns the collection URI rather than a per-row URI.
        return BadgeProviderContract.CONTENT_URI;
    }

    private Cursor queryBadges(Uri uri) {
        Context context = getContext();

        if (!mPermissionValidator.hasReadBadgePermission(context)) {
            throw new SecurityException("Missing permission to read badges");
        }

        // Column order must match the order of the add calls in the loop below.
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "package_name",
                "activity_name",
                "badge_count"
        });
        Storage storage = StorageManager.getStorage(context.getApplicationContext());
        Map<Item, String> badgeMap = storage.getBadges();
        Set<Map.Entry<Item, String>> entrySet = badgeMap.entrySet();
        for (Map.Entry<Item, String> entry : entrySet) {
            Item item = entry.getKey();
            // Entries whose key is not an ActivityItem have no package or activity name and are
            // skipped without logging.
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) item;
                /*
                 * If activity is of type ActivityItem, we know packageName and activityName
                 * can be discovered. Other types of Items have other properties instead.
                 */
                String packageName = activityItem.getPackageName();
                String activityName = activityItem.getName();
                String badgeCountString = entry.getValue();
                try {
                    // Stored counts are strings; one that does not parse as an int drops only that
                    // row, and the other rows are still added.
                    int badgeCount = Integer.parseInt(badgeCountString);
                    cursor.newRow()
                            .add(packageName)
                            .add(activityName)
                            .add(badgeCount);
                } catch(NumberFormatException e) {
                    Log.e(HomeResourceProvider.class.getSimpleName(),
                            "queryBadges: discarding item: " + packageName + " / " + activityName +
                                    " due to malformatted badge value");
                }
            }
        }

        return cursor;
    }

    /**
     * The null checks come first so the validator is never given a null package, activity or user.
     */
    private void checkActivity(String packageName, String activityName, UserHandle user) {
        if (packageName == null) {
            throw new IllegalArgumentException("Package name is null");
        }

        if (activityName == null) {
            throw new IllegalArgumentException("Activity name is null");
        }

        if (user == null) {
            throw new IllegalArgumentException("User is null");
        }

        Context context = getContext();

        // The activity must be in the LauncherApps list for that package and user.
        if (!mPermissionValidator.isLauncherActivity(context, packageName, activityName, user)) {
            throw new SecurityException(packageName + "/" + activityName + " " + user +
                    " is not a launcher activity");
        }

        // A caller may badge only a package of its own uid unless it holds the proxy permission; a
        // caller owning package A without proxy is refused for package B.
        if (!mPermissionValidator.verifyPackageBelongsToCallingUid(context, packageName) &&
                !mPermissionValidator.hasInsertBadgeProxyPermission(context)) {
            throw new SecurityException(packageName + " does not belong to calling uid");
        }
    }
}

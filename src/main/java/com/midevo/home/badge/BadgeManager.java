package com.midevo.home.badge;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;
import android.os.UserHandle;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resourceprovider.BadgeProviderContract;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.util.ObserverList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages badge messages.
 */
public class BadgeManager {

    /**
     * Computed once at class load from getMaximumBadgeCount(), so with 999 this is "999+".
     * Changing the maximum changes this text too.
     */
    private static final String BADGE_MAX_COUNT_STRING = String.valueOf(getMaximumBadgeCount()) + "+";

    private final Context mContext;
    private final Storage mStorage;
    private final ObserverList<OnBadgeChangeListener> mOnBadgeChangeListeners = new ObserverList<OnBadgeChangeListener>();
    /**
     * Keyed by Item, so lookups depend on Item equality. A null value marks no badge, and an entry
     * is removed rather than holding null.
     */
    private final ConcurrentMap<Item, String> mBadgeMap = new ConcurrentHashMap<Item, String>();
    /**
     * Set only after readFromStorage() has merged the stored badges, so the map is read from
     * storage at most once per instance.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    public interface OnBadgeChangeListener {
        void onBadgeChanged(Item itemWithBadge);
    }

    public BadgeManager(Context context, Storage storage) {
        mContext = context;
        mStorage = storage;
    }

    public void addOnBadgeChangeListener(OnBadgeChangeListener listener, Handler handler) {
        mOnBadgeChangeListeners.registerObserver(listener, handler);
    }

    public void removeOnBadgeChangeListener(OnBadgeChangeListener listener) {
        mOnBadgeChangeListeners.unregisterObserver(listener);
    }

    /**
     * The first call loads stored badges lazily. The result is null when the item has no badge.
     */
    public String getBadgeMessage(Item item) {
        if (!mIsInitialized.get()) {
            readFromStorage();
        }
        return mBadgeMap.get(item);
    }

    /**
     * Add or remove the badge, based on the info found in the supplied intent.
     *
     * @param intent The badge intent.
     * @return {@code true} if the badge was added or removed, otherwise
     *         {@code false}.
     */
    public boolean onReceive(Intent intent) {
        // A null intent, or one missing the package or activity name, changes nothing and returns
        // false.
        if (intent != null) {
            String packageName = intent
                    .getStringExtra("com.sonyericssonm.home.intent.extra.badge.PACKAGE_NAME");
            String activityName = intent
                    .getStringExtra("com.sonyericssonm.home.intent.extra.badge.ACTIVITY_NAME");
            boolean showMessage = intent.getBooleanExtra(
                    "com.sonyericssonm.home.intent.extra.badge.SHOW_MESSAGE", true);
            String message = intent
                    .getStringExtra("com.sonyericssonm.home.intent.extra.badge.MESSAGE");
            if (packageName != null && activityName != null) {
                // A numeric message below 1, or any message that is not an integer, is treated as
                // no message. For example "0", "-3" and "new" all clear the badge, while "5" keeps
                // it. When showMessage is false the message is ignored later anyway.
                if (showMessage && message != null) {
                    try {
                        if (Integer.parseInt(message) < 1) {
                            message = null;
                        }
                    } catch (NumberFormatException e) {
                        message = null;
                    }
                }
                // Badges from intents are always recorded for the user this process runs as.
                UserHandle user = Process.myUserHandle();
                return handleNewBadge(packageName, activityName, user, showMessage, message);
            }
        }
        return false;
    }

    /**
     * Sets badge data to, or removes it from, an activity and notifies the listeners
     * if anything changed.
     *
     * @param packageName Name of the application.
     * @param activityName Name of the activity.
     * @param userHandle The user owning the activity.
     * @param showMessage Whether the badge message is to be shown.
     * @param message The badge message.
     * @return {@code true} if the badge was added or removed, otherwise {@code false}.
     */
    public boolean handleNewBadge(String packageName, String activityName, UserHandle userHandle,
            boolean showMessage, String message) {
        ActivityItem activityItem = new ActivityItem(packageName, activityName, userHandle);
        // With showMessage false the badge is removed even if a message was supplied.
        boolean isSomethingNew = addOrRemove(activityItem, (showMessage ? message : null));
        if (isSomethingNew) {
            notifyBadgeChanged(activityItem);
        }
        return isSomethingNew;
    }

    /**
     * Gets the maximum number for which numerical badges are to be shown.
     *
     * @return The maximum number for which numerical badges are to be shown.
     */
    public static int getMaximumBadgeCount() {
        return 999;
    }

    /**
     * Gets the string that represents the maximum number for which numerical
     * badges are to be shown.
     *
     * @return The string that represents the maximum number for which numerical
     *         badges are to be shown.
     */
    public static String getMaximumBadgeText() {
        return BADGE_MAX_COUNT_STRING;
    }

    /**
     * The current badge will be added if
     *  - There is no stored badge for the item and the supplied badge is non-null.
     *  - There is a stored badge for the item and the supplied badge does not match the stored one.
     * The current badge will be removed if
     *  - There is a stored badge for the item and the supplied badge is null.
     *
     * @param item The item to which the badge update is applied.
     * @param badge The badge message.
     * @return {@code true} if the badge was successfully updated, otherwise {@code false}.
     */
    private synchronized boolean addOrRemove(ActivityItem item, String badge) {
        // Loads storage first so that a badge stored earlier is compared against. Without this, an
        // identical update could count as new, or a remove could find nothing to remove.
        readFromStorage();
        if (badge != null) {
            // An identical badge is a no-op, so listeners and storage are not touched.
            if (badge.equals(mBadgeMap.get(item))) {
                return false;
            }
            mBadgeMap.put(item, badge);
        } else {
            if (mBadgeMap.remove(item) == null) {
                return false;
            }
        }
        // Storage is written only when the map actually changed. A null badge deletes the row.
        writeToStorage(badge, item.getPackageName(), item.getName(), item.getUser());
        return true;
    }

    /**
     * Writes a badge to the storage, or deletes it if the value is null.
     *
     * @param badgeValue The badge message.
     * @param packageName Name of the application.
     * @param activityClassName Name of the activity.
     * @param user The user owning the activity.
     */
    private void writeToStorage(String badgeValue, String packageName, String activityClassName,
            UserHandle user) {
        if (badgeValue != null) {
            mStorage.insertBadge(badgeValue, packageName, activityClassName, user);
        } else {
            mStorage.deleteBadge(packageName, activityClassName, user);
        }
    }

    /**
     * Fetch all stored badges and place them in the map.
     */
    public synchronized void readFromStorage() {
        // Checked again under the lock so that concurrent first callers read storage only once.
        // putIfAbsent keeps any badge already placed in the map.
        if (!mIsInitialized.get()) {
            Set<Map.Entry<Item, String>> entrySet = mStorage.getBadges().entrySet();
            for (Map.Entry<Item, String> entry : entrySet) {
                mBadgeMap.putIfAbsent(entry.getKey(), entry.getValue());
            }
            mIsInitialized.set(true);
        }
    }

    public void sync(final PackageHandler packageHandler) {
        sync(packageHandler, new ArrayList<ActivityItem>());
    }

    /**
     * Removes all stored badges that doesn't have a corresponding app.
     *
     * @param packageHandler The package handler to use.
     * @param outItemsRemoved Items with badges to be removed.
     */
    public void sync(final PackageHandler packageHandler, List<ActivityItem> outItemsRemoved) {
        // Iterates a live view of a concurrent map, so concurrent updates neither throw nor block
        // here. Only ActivityItem keys are checked.
        Set<Item> keys = mBadgeMap.keySet();
        for (Item item : keys) {
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) item;
                if (!packageHandler.isActivityInstalled(activityItem)) {
                    String packageName = activityItem.getPackageName();
                    UserHandle user = activityItem.getUser();
                    // Items whose package is only temporarily unavailable for that user keep their
                    // badge. Items without a user are removed whenever the activity is not
                    // installed.
                    if (null == user || !packageHandler.isPackageUnavailable(packageName, user)) {
                        outItemsRemoved.add(activityItem);
                    }
                }
            }
        }
        if (!outItemsRemoved.isEmpty()) {
            // Copied so the background task does not see later changes the caller makes to
            // outItemsRemoved.
            final List<ActivityItem> removedItems = new ArrayList<>(outItemsRemoved);
            AsyncTask<Void, Void, Void> removeBadgeTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    remove(removedItems, packageHandler);
                    return null;
                }
            };
            // Runs on the storage executor so the deletes are serialized with other storage work.
            removeBadgeTask.executeOnExecutor(StorageManager.getStorageExecutor());
        }
    }

    private synchronized void remove(List<ActivityItem> itemsToRemove, PackageHandler packageHandler) {
        for (ActivityItem itemToRemove : itemsToRemove) {
            // Checked again because the activity may have been installed between sync() and this
            // task running.
            if (!packageHandler.isActivityInstalled(itemToRemove)) {
                mBadgeMap.remove(itemToRemove);
                mStorage.deleteBadge(itemToRemove.getPackageName(), itemToRemove.getName(),
                        itemToRemove.getUser());
            }
        }
    }

    private void notifyBadgeChanged(final Item item) {
        ObserverList.DispatchRunnable<OnBadgeChangeListener> dispatchRunnable =
                new ObserverList.DispatchRunnable<OnBadgeChangeListener>() {
                    @Override
                    public void run(OnBadgeChangeListener observer) {
                        observer.onBadgeChanged(item);
                    }
                };
        mOnBadgeChangeListeners.notifyObservers(dispatchRunnable);

        // Notify change to BadgeProvider.
        final ContentResolver cr = mContext.getContentResolver();
        // Also tells content observers of the badge provider, independent of the registered
        // listeners.
        cr.notifyChange(BadgeProviderContract.CONTENT_URI, null);
    }
}

/*
 * Reconciles the launcher model with what is installed on the device. It uses a PackageHandler, or
 * lists the caller supplies for one package, as the source of truth. Each entry point works on a
 * copy of the model items, runs the removal pass before the add pass, and reports changes through
 * the RemoveSyncable and AddSyncable callbacks. Their boolean results are OR-ed into the returned
 * flag, and an item goes into the caller's out collection only when removeDuringSync returned true
 * for it. shouldItemBeRemovedAtSync holds the per-type rules for a full sync, while
 * syncPackageChangedRemove applies a narrower set limited to one package and user.
 */
package com.midevo.home.model;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.UserHandle;
import android.util.Log;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.TipItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.statistics.TrackingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Helper class for syncing. Sync is defined as comparing the data in the model with the data of the
 * actual system and removing entities from the model that does no exist on the system anymore.
 */
public class SyncHelper {
    /**
     * Tag for the warning logged when a widget fails validation.
     */
    private static final String TAG = SyncHelper.class.getSimpleName();

    /**
     * Removes the items from the model that should no longer be there (app has been removed / did
     * not exist). Adds any missing application items to the model.
     *
     * @param removeSyncable Object to call remove methods on.
     * @param addSyncable Object to call add methods on.
     * @param itemsInModel All the items in the model.
     * @param packageHandler package handler containing information of installed packages.
     * @param folderManager folder manager
     * @param outItemsRemovedFromModel Returns the items that was actually removed from the model.
     * @return true if changes where made to the data, otherwise false.
     */
    public static boolean sync(RemoveSyncable removeSyncable, AddSyncable addSyncable,
            Collection<Item> itemsInModel, PackageHandler packageHandler,
            FolderManager folderManager, Collection<Item> outItemsRemovedFromModel) {
        // Modify a copy of itemsInModel, as calling remove/add during iteration of the source will
        // produce a ConcurrentModificationException
        Collection<Item> itemsInModelCopy = new ArrayList<Item>(itemsInModel);
        // Either callback may be null, which skips that pass entirely; with both null nothing is
        // done and the result is false.
        boolean changed = false;
        if (removeSyncable != null) {
            changed |= syncRemove(removeSyncable, itemsInModelCopy, packageHandler, folderManager,
                    outItemsRemovedFromModel);
        }
        if (addSyncable != null) {
            // Checks against the copy taken before removals, so it only adds installed activities
            // that were absent from the model as it was passed in.
            changed |= syncAdd(addSyncable, itemsInModelCopy, packageHandler);
        }
        return changed;
    }

    /**
     * Removes the model items of the given package without consulting what is installed. An item
     * with no user matches any user; otherwise its user must equal the given one, so removing a
     * package for one user leaves another user's items in place.
     */
    public static boolean syncPackageRemoved(RemoveSyncable removeSyncable,
            Collection<Item> itemsInModel, String packageName, UserHandle user,
            Collection<Item> outItemsRemovedFromModel) {
        // Modify a copy of itemsInModel, as calling remove/add during iteration of the source will
        // produce a ConcurrentModificationException
        itemsInModel = new ArrayList<Item>(itemsInModel);
        boolean changed = false;
        for (Item item : itemsInModel) {
            if (packageName.equals(item.getPackageName()) && (item.getUser() == null || user
                    .equals(item.getUser()))) {
                // The callback's result decides both the out collection and the changed flag, so
                // an item the callback declines to remove is not reported.
                boolean infoChange = removeSyncable.removeDuringSync(item);
                if (infoChange) {
                    outItemsRemovedFromModel.add(item);
                }
                changed |= infoChange;
            }
        }
        return changed;
    }

    /**
     * Adds each activity of the package that the model does not already contain, judged by the
     * items' equals. The model is only queried with contains and never iterated, so no copy is
     * taken here.
     */
    public static boolean syncPackageAdded(AddSyncable addSyncable, Collection<Item> itemsInModel,
            Collection<ActivityItem> itemsInPackage) {
        boolean changed = false;
        for (Item item : itemsInPackage) {
            if (!itemsInModel.contains(item)) {
                boolean infoChange = addSyncable.addDuringSync(item);
                changed |= infoChange;
            }
        }
        return changed;
    }

    /**
     * Handles a package change for one user. It first removes that package's items whose
     * activities or widgets no longer exist, then adds activities that are new to the package,
     * both against a copy made before any removal.
     */
    public static boolean syncPackageChanged(RemoveSyncable removeSyncable, AddSyncable addSyncable,
            Collection<Item> itemsInModel, Collection<ActivityItem> activityItemsInPackage,
            Collection<UserPackage> unavailablePackages,
            Collection<UserComponentName> installedWidgets,
            Collection<ComponentName> installedAdvancedWidgets, String packageName,
            UserHandle user, Collection<Item> outItemsRemovedFromModel) {
        // Modify a copy of itemsInModel, as calling remove/add during iteration of the source will
        // produce a ConcurrentModificationException
        itemsInModel = new ArrayList<Item>(itemsInModel);
        boolean changed = false;
        if (removeSyncable != null) {
            changed |= syncPackageChangedRemove(removeSyncable, itemsInModel, activityItemsInPackage,
                    unavailablePackages, installedWidgets, installedAdvancedWidgets, packageName, user,
                    outItemsRemovedFromModel);
        }
        if (addSyncable != null) {
            changed |= syncPackageChangedAdd(addSyncable, itemsInModel, activityItemsInPackage);
        }
        return changed;
    }

    /**
     * Only items whose package equals packageName and whose user equals the given user are
     * considered, so items with no user are never touched here. Activities and launcher shortcuts
     * are spared while the package is listed as unavailable for that user, but widgets and
     * advanced widgets get no such exemption. Items of any other type are left alone.
     */
    private static boolean syncPackageChangedRemove(RemoveSyncable removeSyncable,
            Collection<Item> itemsInModel, Collection<ActivityItem> activityItemsInPackage,
            Collection<UserPackage> unavailablePackages,
            Collection<UserComponentName> widgetItemsInPackage,
            Collection<ComponentName> advancedWidgetItemsInPackage, String packageName,
            UserHandle user, Collection<Item> outItemsRemovedFromModel) {
        boolean changed = false;
        for (Item item : itemsInModel) {
            String itemPackageName = item.getPackageName();
            if (itemPackageName != null && itemPackageName.equals(packageName)
                    && user.equals(item.getUser())) {
                // check if unavailable
                if (item instanceof ActivityItem && !activityItemsInPackage.contains(item)
                        && !unavailablePackages.contains(new UserPackage(itemPackageName, user))) {
                    // An activity missing from the package's current activity list is removed
                    // unless the package is listed as unavailable for this user.
                    boolean infoChange = removeSyncable.removeDuringSync(item);
                    if (infoChange) {
                        outItemsRemovedFromModel.add(item);
                    }
                    changed |= infoChange;
                } else if (item instanceof ShortcutItem && ((ShortcutItem) item)
                        .isLauncherShortcut()
                        && !unavailablePackages.contains(new UserPackage(itemPackageName, user))) {
                    // A launcher shortcut is removed when no activity in the package matches an
                    // ActivityItem built from the package and its class name alone; a shortcut
                    // without a class name is kept.
                    String className = ((ShortcutItem) item).getClassName();
                    if (className != null) {
                        ActivityItem activityItem = new ActivityItem(packageName, className);
                        if (!activityItemsInPackage.contains(activityItem)) {
                            boolean infoChange = removeSyncable.removeDuringSync(item);
                            if (infoChange) {
                                outItemsRemovedFromModel.add(item);
                            }
                            changed |= infoChange;
                        }
                    }
                } else if (item instanceof WidgetItem) {
                    WidgetItem widget = (WidgetItem) item;
                    String className = widget.getClassName();
                    UserHandle userHandle = widget.getUser();
                    if (className != null) {
                        // Widgets are matched on package, class and the widget's own user.
                        UserComponentName userComponentName = new UserComponentName(itemPackageName, className,
                                userHandle);
                        if (!widgetItemsInPackage.contains(userComponentName)) {
                            boolean infoChange = removeSyncable.removeDuringSync(widget);
                            if (infoChange) {
                                outItemsRemovedFromModel.add(item);
                            }
                            changed |= infoChange;
                        }
                    }
                } else if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem advWidget = (AdvWidgetItem) item;
                    String className = advWidget.getClassName();
                    if (className != null) {
                        // Advanced widgets are matched on package and class only, with no user.
                        ComponentName componentName = new ComponentName(itemPackageName, className);
                        if (!advancedWidgetItemsInPackage.contains(componentName)) {
                            boolean infoChange = removeSyncable.removeDuringSync(advWidget);
                            if (infoChange) {
                                outItemsRemovedFromModel.add(item);
                            }
                            changed |= infoChange;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Each package activity is checked against the model copy, which does not grow as items are
     * added.
     */
    private static boolean syncPackageChangedAdd(AddSyncable addSyncable,
            Collection<Item> itemsInModel, Collection<ActivityItem> activityItemsInPackage) {
        // Add missing
        boolean changed = false;
        for (Item activityItem : activityItemsInPackage) {
            if (!itemsInModel.contains(activityItem)) {
                boolean infoChange = addSyncable.addDuringSync(activityItem);
                changed |= infoChange;
            }
        }
        return changed;
    }

    /**
     * Fetches installed activities, widgets, advanced widgets and unavailable apps once before the
     * loop rather than querying the handler per item; each item is then judged by
     * shouldItemBeRemovedAtSync.
     */
    private static boolean syncRemove(RemoveSyncable removeSyncable,
            Collection<Item> itemsInModel, PackageHandler packageHandler,
            FolderManager folderManager, Collection<Item> outItemsRemovedFromModel) {
        // Remove non existent
        final Set<ActivityItem> activityItemsInstalled = packageHandler.getActivityItemSet();
        final Collection<UserComponentName> widgetsInstalled = packageHandler.getWidgets();
        final Collection<ComponentName> advancedWidgetsInstalled = packageHandler
                .getAdvancedWidgets();
        final Collection<UserPackage> unavailablePackages = packageHandler
                .getUnavailableApps();
        boolean changed = false;
        for (Item item : itemsInModel) {
            if (shouldItemBeRemovedAtSync(item, packageHandler, activityItemsInstalled,
                    unavailablePackages, widgetsInstalled, advancedWidgetsInstalled, folderManager)) {
                boolean infoChange = removeSyncable.removeDuringSync(item);
                if (infoChange) {
                    outItemsRemovedFromModel.add(item);
                }
                changed |= infoChange;
            }
        }
        return changed;
    }

    private static boolean syncAdd(AddSyncable addSyncable, Collection<Item> itemsInModel,
            PackageHandler packageHandler) {
        // Add missing
        final Set<ActivityItem> activityItemsInstalled = packageHandler.getActivityItemSet();
        boolean changed = false;
        // Iterates the installed set rather than the model, so every installed activity missing
        // from the model is offered to addDuringSync, which decides whether it is actually added.
        for (ActivityItem activityItemInstalled : activityItemsInstalled) {
            if (!itemsInModel.contains(activityItemInstalled)) {
                boolean infoChange = addSyncable.addDuringSync(activityItemInstalled);
                changed |= infoChange;
            }
        }
        return changed;
    }

    /**
     * Returns true when the item should leave the model, and false for a null item. Activities,
     * widgets and shortcuts with no user are always removed; folders go only when folderManager
     * reports them empty; tips and internal functions stay. Widgets, advanced widgets and
     * shortcuts that the typed checks cannot decide, for example because the class name is
     * missing, fall through to the package-installed check at the end.
     */
    private static boolean shouldItemBeRemovedAtSync(Item item, PackageHandler packageHandler,
            Set<ActivityItem> itemsInstalled, Collection<UserPackage> unavailablePackages,
            Collection<UserComponentName> widgetsInstalled,
            Collection<ComponentName> advancedWidgetsInstalled, FolderManager folderManager) {
        boolean ret = false;
        if (item == null) {
            ret = false;

        } else {
            String packageName = item.getPackageName();
            if (item instanceof ActivityItem) {
                UserHandle user = item.getUser();
                if (user == null) {
                    ret = true;
                } else {
                    if (unavailablePackages
                            .contains(new UserPackage(packageName, user))) {
                        // The app is installed, but not available e.g for secondary users, so we
                        // should not delete it when there.
                        ret = false;
                    } else {
                        // An activity with a user and an available package is removed exactly when
                        // the installed set lacks it.
                        ret = !itemsInstalled.contains(item);
                    }
                }
                return ret;

            } else if (item instanceof WidgetItem) {
                WidgetItem widget = (WidgetItem) item;
                UserHandle user = widget.getUser();
                if (user == null) {
                    return true;
                } else {
                    String className = widget.getClassName();
                    if (className != null) {
                        UserComponentName userComponentName = new UserComponentName(packageName, className,
                                user);
                        // Because of the short-circuit, isAppWidgetValid runs only for installed
                        // widgets, so only installed but invalid widgets get logged and tracked.
                        return !widgetsInstalled.contains(userComponentName)
                                || !isAppWidgetValid(packageHandler, widget);
                    }
                }

            } else if (item instanceof AdvWidgetItem) {
                String className = ((AdvWidgetItem) item).getClassName();
                if (className != null) {
                    ComponentName advWidget = new ComponentName(packageName, className);
                    return !advancedWidgetsInstalled.contains(advWidget);
                }

            } else if (item instanceof ShortcutItem) {
                ShortcutItem shortcut = (ShortcutItem) item;
                UserHandle user = item.getUser();
                if (user == null) {
                    return true;
                } else {
                    // A non-launcher shortcut, or a launcher shortcut lacking a package or class
                    // name, leaves this branch undecided, and the package check below decides.
                    if (packageName != null
                            && unavailablePackages
                                    .contains(new UserPackage(packageName, user))) {
                        // The app is installed, but not available e.g for secondary users, so we
                        // should not delete it when there.
                        return false;
                    } else if (shortcut.isLauncherShortcut()) {
                        String className = shortcut.getClassName();
                        if (packageName != null && className != null) {
                            return !itemsInstalled.contains(new ActivityItem(packageName, className,
                                    user));
                        }
                    }
                }

            } else if (item instanceof FolderItem) {
                // A null folderManager keeps every folder.
                if (folderManager != null) {
                    FolderItem folderItem = (FolderItem) item;
                    // Assume not empty if folder manager not available
                    if (folderManager.isFolderEmpty(folderItem)) {
                        ret = true;
                    }
                }
                return ret;
            } else if (item instanceof TipItem || item instanceof InternalFunctionItem) {
                // never remove
                return false;
            }

            // This check is reached by undecided widgets, advanced widgets and shortcuts, and by
            // item types not listed above. The item's package must be installed for the item's
            // user, or for the handler's main user when the item has none.
            if (packageName != null) {
                // Only relevant to check for app packages (not kept after safe mode).
                boolean safeModeSystemApp = packageHandler.isSafeMode()
                        && !packageHandler.isSystemApplication(packageName);
                if (!safeModeSystemApp) {
                    UserHandle user = item.getUser();
                    if (user == null) {
                        user = packageHandler.getMainUser();
                    }
                    ret = !packageHandler.isPackageInstalled(packageName, user);
                }
            }
        }
        return ret;
    }

    /**
     * Asks the handler whether the widget is valid and, if it is not, reports it to tracking and
     * the log before returning false. For example, id 42 with package p and class C gives "Invalid
     * widget: id 42, p/C", and an id equal to INVALID_APPWIDGET_ID prints as "invalid".
     */
    private static boolean isAppWidgetValid(PackageHandler packageHandler, WidgetItem widget) {
        boolean widgetOk = packageHandler.isValidAppWidget(widget);
        if (!widgetOk) {
            int id = widget.getAppWidgetId();
            String msg = "Invalid widget: id " + (id == AppWidgetManager.INVALID_APPWIDGET_ID
                    ? "invalid"
                    : id) + ", " + widget.getPackageName()
                    + "/" + widget.getClassName();
            TrackingUtil.sendEvent("General", "ErrorLoadingWidget", msg, 0L);
            Log.w(TAG, msg);
        }
        return widgetOk;
    }
}

package com.midevo.home.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.UserHandle;

import com.midevo.grid.Grid;
import com.midevo.home.HomeApplication;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.search.SearchUtil;
import com.midevo.home.model.Model;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.UserComponentName;
import com.midevo.home.replacements.ReplacementManager;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns replacement rules into new desktop items that keep each old item's location, registering
 * new app widgets as needed.
 */
public class DesktopReplacementManager extends ReplacementManager {

    /** Context **/
    private final Context mContext;
    /** Package handler */
    private final PackageHandler mPackageHandler;
    /** App widget manager */
    private final HomeAppWidgetManager mAppWidgetManager;
    /** Adv widget manager */
    private final HomeAdvWidgetManager mAdvWidgetManager;
    /** Home model */
    private final DesktopModel mModel;

    public DesktopReplacementManager(Context context, PackageHandler packageHandler,
            DesktopReplacementsXmlParser xmlParser, HomeAppWidgetManager appWidgetManager,
            HomeAdvWidgetManager advWidgetManager, DesktopModel model) {

        super(xmlParser);
        mContext = context;
        mPackageHandler = packageHandler;
        mAppWidgetManager = appWidgetManager;
        mAdvWidgetManager = advWidgetManager;
        mModel = model;
    }

    @Override
    protected List<Item> getNewItemsFromReplacementMap(Map<Item, Item> replacementMap) {
        List<Item> newItems = new ArrayList<Item>();

        // Allowing at most as many replacement steps as there are old items
        // avoids endless loops for replacements pointing back and forth
        // between each other
        Set<Item> oldItems = replacementMap.keySet();
        int nbrOfOldItems = oldItems.size();

        for (Item currentOldItem : oldItems) {
            String currentPackageName = null;
            String currentClassName = null;
            // The location is copied so the new item does not share a mutable location with the
            // item it replaces.
            ItemLocation oldLocation = ItemLocation.copy(currentOldItem.getLocation());

            // Find the new item and create an instance of it
            Item newItem = null;
            Item replacement = currentOldItem;
            int counter = 0;
            while (replacement != null && newItem == null && counter < nbrOfOldItems) {
                newItem = replacementMap.get(replacement);
                currentPackageName = null;
                currentClassName = null;

                // A null lookup fails both type checks and falls through to the chain step below.
                if (isAppWidgetItem(newItem)) {
                    // Replacements of AdvWidgetItems are registered for the main user
                    UserHandle user = isAdvWidgetItem(replacement) ? mPackageHandler.getMainUser()
                            : replacement.getUser();
                    currentPackageName = newItem.getPackageName();
                    currentClassName = getClassNameFromItem(newItem);
                    if (currentPackageName != null && currentClassName != null && user != null) {
                        // This registers a real widget id. If a later step fails, that id is not
                        // released here.
                        newItem = registerAppWidget(currentPackageName, currentClassName, user);
                    } else {
                        newItem = null;
                    }

                } else if (isActivityItem(newItem)) {
                    UserHandle user = replacement.getUser();
                    currentPackageName = newItem.getPackageName();
                    currentClassName = getClassNameFromItem(newItem);
                    ActivityItem activityItem = new ActivityItem(currentPackageName,
                            currentClassName, user);
                    // only return the activity item if it's actually installed
                    if (mPackageHandler.isActivityInstalled(activityItem)) {
                        newItem = activityItem;
                    } else {
                        newItem = null;
                    }
                }

                // After a successful replacement we are done
                if (newItem != null && oldLocation != null) {
                    newItem.setPageViewName(mModel.getPageViewName());
                    newItem.setLocation(oldLocation);
                    newItems.add(newItem);
                    replacement = null;
                } else {
                    // If new item failed to replace old item, check
                    // if old item is marked as replaced as well.
                    replacement = findItem(currentPackageName, currentClassName, oldItems);
                }
                counter++;
            }
        }

        return newItems;
    }

    @Override
    protected List<Item> validateItems(List<Item> items) {
        List<Item> validatedItems = new ArrayList<Item>();

        for (Item item : items) {
            if (isAppWidgetItem(item)) {
                WidgetItem widgetItem = (WidgetItem)item;

                // Earlier accepted items are passed in so the widgets placed in this batch do not
                // overlap one another.
                boolean locationOK = validateLocation(widgetItem, validatedItems);
                if (locationOK) {
                    validatedItems.add(widgetItem);
                } else {
                    // Remove the replaced app widget from the AppWidgetHost
                    mAppWidgetManager.removeAppWidget(widgetItem.getAppWidgetId());
                }
            } else {
                validatedItems.add(item);
            }
        }

        return validatedItems;
    }

    private boolean validateLocation(WidgetItem widgetItem, List<Item> validatedItems) {
        int appWidgetId = widgetItem.getAppWidgetId();
        boolean locationOK = false;

        // Get new info for the app widget based on the new id.
        // The app widget id may no longer point to an app widget.
        int[] minSpanXY = null;
        try {
            minSpanXY = WidgetSizeCalculator.getMinimumSpan(mAppWidgetManager, appWidgetId);
        } catch (IllegalArgumentException e) {
            // The id no longer refers to a widget, so the item is rejected.
            return locationOK;
        }

        ItemLocation currentLocation = widgetItem.getLocation();
        int newSpanX, newSpanY;
        // A resizable axis keeps the larger of its minimum and current span; a fixed axis takes
        // the minimum. For example, horizontal resize with min 2x1 and current 3x2 gives 3x1.
        switch (mAppWidgetManager.getResizeMode(appWidgetId)) {
            case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
                newSpanX = Math.max(minSpanXY[0], currentLocation.grid.colSpan);
                newSpanY = minSpanXY[1];
                break;
            case AppWidgetProviderInfo.RESIZE_VERTICAL:
                newSpanX = minSpanXY[0];
                newSpanY = Math.max(minSpanXY[1], currentLocation.grid.rowSpan);
                break;
            case AppWidgetProviderInfo.RESIZE_BOTH:
                newSpanX = Math.max(minSpanXY[0], currentLocation.grid.colSpan);
                newSpanY = Math.max(minSpanXY[1], currentLocation.grid.rowSpan);
                break;
            case AppWidgetProviderInfo.RESIZE_NONE:
            default:
                newSpanX = minSpanXY[0];
                newSpanY = minSpanXY[1];
                break;
        }

        // If the span is the same as before, everything is OK
        if (newSpanX == currentLocation.grid.colSpan
                && newSpanY == currentLocation.grid.rowSpan) {
            locationOK = true;

        // If the span is smaller, just update the current location
        } else if (newSpanX <= currentLocation.grid.colSpan
                && newSpanY <= currentLocation.grid.rowSpan) {
            currentLocation.grid.colSpan = newSpanX;
            currentLocation.grid.rowSpan = newSpanY;
            locationOK = true;

        // If the span is larger, check if a new location is needed
        } else {
            ItemLocation newLocation = ItemLocation.copy(currentLocation);
            newLocation.grid.colSpan = newSpanX;
            newLocation.grid.rowSpan = newSpanY;

            // Check for collisions with the first vacant location algorithm
            List<Item> allItems = new ArrayList<Item>(mModel.getItems());
            allItems.addAll(validatedItems);
            // The widget itself is left out so it does not collide with its own old position.
            allItems.remove(widgetItem);
            if (!Model.isVacant(newLocation, allItems)) {
                int[] pages = mModel.getPages();
                if (pages != null) {
                    ResourceManager rm = HomeApplication.getResourceManager(mContext);
                    Grid grid = DesktopPresenter.createDesktopGrid(rm);
                    newLocation = SearchUtil.getFirstVacantLocation(newSpanX, newSpanY,
                            allItems, currentLocation.page, pages, grid);
                } else {
                    // With no page list the widget cannot be moved, so it is rejected.
                    newLocation = null;
                }
            }

            // If the new location is OK, update the item
            if (newLocation != null) {
                widgetItem.setLocation(newLocation);
                locationOK = true;
            }
        }

        return locationOK;
    }

    /**
     * @param items the items to unregister
     */
    public void unregisterItems(List<Item> items) {
        for (Item item : items) {
            if (isAdvWidgetItem(item)) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem)item;
                mAdvWidgetManager.removeWidget(advWidgetItem.getId());
            } else if (isAppWidgetItem(item)) {
                WidgetItem widgetItem = (WidgetItem)item;
                mAppWidgetManager.removeAppWidget(widgetItem.getAppWidgetId());
            }
        }
    }

    /**
     * Create a widget item for replacing the old item if the new widget is installed.
     *
     * @param packageName name of the package to which the component belongs
     * @param className name of the class for the new widget
     * @param user user owning the app widget item
     * @return a WidgetItem or null if the replacement failed
     */
    private WidgetItem registerAppWidget(String packageName, String className, UserHandle user) {
        UserComponentName component = new UserComponentName(packageName, className, user);
        boolean widgetIsInstalled = mPackageHandler.isWidgetInstalled(component);

        WidgetItem widgetItem = null;
        // To replace an old widget with a new one, the new one has to be
        // installed on the device - otherwise replace failed and null is returned
        if (widgetIsInstalled) {
            int newAppWidgetId = mAppWidgetManager.registerAppWidgetIdSync(packageName, className,
                    user);
            // An invalid id means registration failed, so null is returned like an uninstalled
            // widget.
            if (newAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The widget has already been registered synchronously
                widgetItem = new WidgetItem(newAppWidgetId, packageName, className, user);
            }
        }

        return widgetItem;
    }

    private static Item findItem(String packageName, String className, Set<Item> items) {
        if (packageName == null || className == null) {
            return null;
        }

        for (Item replacedItem : items) {
            String replacedClass = getClassNameFromItem(replacedItem);
            String replacedPackage = replacedItem.getPackageName();
            if (replacedClass != null && replacedPackage != null
                    && replacedClass.equals(className) && replacedPackage.equals(packageName)) {
                return replacedItem;
            }
        }

        return null;
    }

    private static String getClassNameFromItem(Item item) {
        String className = null;

        // AdvWidgetItem is tested before WidgetItem, which keeps the specific class name if the
        // types are related.
        if (isAdvWidgetItem(item)) {
            AdvWidgetItem advWidgetItem = (AdvWidgetItem)item;
            className = advWidgetItem.getClassName();
        } else if (isAppWidgetItem(item)) {
            WidgetItem widgetItem = (WidgetItem)item;
            className = widgetItem.getClassName();
        } else if (isActivityItem(item)) {
            ActivityItem activityItem = (ActivityItem)item;
            className = activityItem.getName();
        }

        return className;
    }

    /**
     * Checks whether an item is replaceable (of the types handled by the
     * replacement mechanism).
     *
     * @param item item to check
     *
     * @return true iff item is replaceable
     */
    public static boolean isItemReplaceable(Item item) {
        return isAppWidgetItem(item) || isAdvWidgetItem(item) || isActivityItem(item);
    }

    /**
     * Returns true iff the item is a WidgetItem
     */
    private static boolean isAppWidgetItem(Item item) {
        return item instanceof WidgetItem;
    }

    /**
     * Returns true iff the item is an AdvWidgetItem
     */
    private static boolean isAdvWidgetItem(Item item) {
        return item instanceof AdvWidgetItem;
    }

    /**
     * Returns true iff the item is an ActivityItem
     */
    private static boolean isActivityItem(Item item) {
        return item instanceof ActivityItem;
    }

}

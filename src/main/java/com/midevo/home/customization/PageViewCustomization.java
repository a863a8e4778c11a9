package com.midevo.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.os.Process;
import android.util.Log;

import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Superclass for all page view customizations.
 * This class takes care of parsing the specific tags that are shared between
 * all page views (i.e. all that are not layout specific). It contains a set of
 * methods which mirror how items are added to the pageviews, but with extra context
 * that is needed to differentiate which folder the items are supposed to reside in,
 * if any. At the end of parsing, these are typically added to their actual pageviews
 * by store(), which should be implemented by the subclass to update the pageview
 * model with the added changes.
 */
public abstract class PageViewCustomization extends CustomizationBase {
    private final String[] mCategories;
    private final String[] mFolderLocalizedNames;
    /**
     * Items parsed for each folder, keyed by folder customization id. A key exists only once
     * addFolder has run for that id, and items naming an unknown folder are rejected rather than
     * creating one.
     */
    protected final Map<String, List<Item>> mFolderItems = new HashMap<String, List<Item>>();

    /**
     * The package handler for checking installed activities.
     */
    protected final PackageHandler mPackageHandler;
    /**
     * The folder manager for retrieving actual folders
     */
    private final FolderManager mFolderManager;

    /**
     * Constructs the base page view customization.
     * This is meant to be used as a base class for other page view customizations.
     * @param context the context for retrieving default values from resources
     */
    public PageViewCustomization(Context context, PackageHandler phandler, FolderManager fmanager) {
        super(context);
        Resources res = context.getResources();
        mPackageHandler = phandler;
        mFolderManager = fmanager;
        mCategories = res.getStringArray(R.array.default_array_folder_category_list);
        mFolderLocalizedNames = res.getStringArray(R.array.default_array_folder_names);
    }

    /**
     * Accessor for all active items on the page.
     * Used for example when applying changes to the models.
     * @return the items loaded and parsed from XML on this page view.
     */
    protected abstract List<Item> getItems();

    /**
     * Gets the name of the page view that items added here belong to.
     * @return the page view name
     */
    protected abstract String getPageViewName();

    /**
     * Checks whether the location fits within this page view.
     * @param location the location to check
     * @return true if the location is valid for this page view
     */
    protected abstract boolean isWithinBounds(ItemLocation location);

    /**
     * Subclasses need to add an item reference to their own model implementation
     * in this method
     * @param item the item to add
     * @return whether the add could proceed
     */
    protected abstract boolean onAddItem(Item item);

    /**
     * Subclasses need to remove the specified item reference from their own model
     * implementation in this method.
     * The argument is not guaranteed to be actual references to any stored items,
     * so the model logic cannot rely on this (for example if metadata is assumed to be
     * present for some internal calculations)
     * @param item the item reference to remove
     * @return whether this had an effect or not
     */
    protected abstract boolean onRemoveItem(Item item);

    /**
     * Subclasses should remove items based on specific behavior
     * (likely based on item locations)
     * @param item the item that has priority over overlapping items
     */
    protected abstract void removeOverlappingItems(Item item);

    /**
     * Subclasses should implement the re-creation of internal structures with the
     * actual models as required in this method.
     */
    protected abstract void store();

    /**
     * Updates the data in the specific model.
     * Any pending added folders are applied here.
     */
    @Override
    public final void storeData() {
        List<Item> items = getItems();
        if (items != null) {
            for (Item item : items) {
                if (item != null) {
                    if (item instanceof FolderItem) {
                        // Number the folder content in order and insert the folder with it
                        FolderItem folder = (FolderItem)item;
                        // Folder content is looked up by the folder's customization id, so a
                        // folder whose id is null or has no registered list is stored without
                        // content.
                        List<Item> folderItems = mFolderItems.get(folder.getCustId());
                        if (folderItems != null && folderItems.size() > 0) {
                            // Positions are renumbered 0, 1, 2... in list order, overwriting any
                            // position from the XML; three items become 0, 1 and 2 whatever was
                            // parsed.
                            int position = 0;
                            for (Item folderItem : folderItems) {
                                ItemLocation location = folderItem.getLocation();
                                location.position = position++;
                            }
                            // Empty folders are never inserted here; only folders with at least
                            // one item reach the folder manager.
                            mFolderManager.insertFolder(folder, folderItems, true);
                        }
                    }
                }
            }
            // store() runs after the folder content is inserted, and only when getItems() returned
            // a list.
            store();
        }
    }

    /**
     * Page views must call this when creating an item.
     * If the logic does not add an item that extends Item, it is necessary to call
     * onAddItem via either store() or storeData() for the change to take effect
     * @param item the item to add
     * @return true if the item reference was added
     */
    protected boolean addItem(Item item) {
        boolean itemAdded = false;
        ItemLocation loc = item.getLocation();
        if (isWithinBounds(loc)) {
            // Overlapping items are removed before the add, so the new item wins its cells even if
            // onAddItem then refuses it.
            removeOverlappingItems(item);
            itemAdded = onAddItem(item);
        }
        // Out-of-bounds locations and refused adds both end up here and are only logged; the
        // caller gets false.
        if (itemAdded == false) {
            Log.w("Customization", "addItem failed for " + getPageViewName() + ": " + item);
        }
        return itemAdded;
    }

    /**
     * Page views must call this when removing an item.
     * If the logic does not remove an item that extends Item, it is necessary to call
     * onRemoveItem as described in addItem above.
     * @param item the item to remove
     * @return true if the item reference was removed
     */
    protected boolean removeItem(Item item) {
        return onRemoveItem(item);
    }

    /**
     * Removes an item from any folder that contains an equal item.
     * @param item the item to remove
     * @return true if at least one item was removed
     */
    protected boolean removeItemFromFolders(Item item) {
        boolean result = false;
        // Every folder list is scanned, so an equal item in several folders is removed from each,
        // but only the first equal entry within one list.
        for (String key : mFolderItems.keySet()) {
            List<Item> folderItems = mFolderItems.get(key);
            if (folderItems != null) {
                if (folderItems.remove(item)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Convenience method to create and add an activity item to the page view.
     * @param pane the index of the pane that owns this item
     * @param position the position of this item on a non-paged linear layout implementation
     * @param positionX the x position coordinate
     * @param positionY the y position coordinate
     * @param custId the id of the folder this item should be registered to
     * @param name the qualified name of the component
     * @return true on success
     */
    protected boolean addActivity(int pane, int position, int positionX, int positionY,
            String custId, String name, String packageName) {
        ActivityItem activityItem = new ActivityItem(packageName, name);
        ItemLocation loc = new ItemLocation(pane, position, positionX, positionY, 1, 1);
        activityItem.setLocation(loc);
        if (custId != null) {
            // Items inside a folder carry the page view name "folder" instead of the page view's
            // own name.
            activityItem.setPageViewName("folder");
            List<Item> folderItems = mFolderItems.get(custId);
            // Verify added folder
            if (folderItems != null) {
                folderItems.add(activityItem);
            } else {
                // An unknown folder id rejects the item instead of placing it on the page.
                return false;
            }
        } else {
            activityItem.setPageViewName(getPageViewName());
            // The return value of addItem is ignored, so a top-level add that fails out of bounds
            // still reports true.
            addItem(activityItem);
        }
        return true;
    }

    /**
     * Convenience method to remove an activity item from the page view.
     * @param name the qualified name of the component
     * @param packageName the package name
     * @param custId the id of the folder this item should be found
     * @return true on success
     */
    protected boolean removeActivityItem(String name, String packageName, String custId) {
        boolean removed = false;
        if (custId != null) {
            List<Item> folderItems = mFolderItems.get(custId);
            if (folderItems != null) {
                // Removal relies on ActivityItem equality, which compares package, name and user
                // but not location.
                removed = folderItems.remove(new ActivityItem(packageName, name));
            }
        } else {
            removed = removeItem(new ActivityItem(packageName, name));
        }
        return removed;
    }

    /**
     * Convenience method to remove an activity item from the page view
     * and from all folders.
     *
     * @param name the qualified name of the component
     * @param packageName the package name
     * @return true on success
     */
    protected boolean removeActivityItem(String name, String packageName) {
        ActivityItem activityItem = new ActivityItem(packageName, name);
        boolean removed = removeItem(activityItem);
        // The non-short-circuit or makes the folder removal run even when the page removal already
        // succeeded.
        removed |= removeItemFromFolders(activityItem);
        return removed;
    }

    /**
     * Convenience method to add a folder to the page view.
     * @param pane the index of the pane that owns this folder
     * @param position the position of this folder on a non-paged linear layout implementation
     * @param positionX the x position coordinate
     * @param positionY the y position coordinate
     * @param custId the id of the folder (mandatory)
     * @param name the label of the folder
     * @return true on success
     */
    protected boolean addFolder(int pane, int position, int positionX, int positionY,
            String custId, String name, String category) {
        // Folders always occupy a 1x1 cell
        ItemLocation folderLoc = new ItemLocation(pane, position, positionX, positionY, 1, 1);
        FolderItem customFolder = new FolderItem(name, custId);
        customFolder.setLocation(folderLoc);
        customFolder.setPageViewName(getPageViewName());
        // Registering the id replaces any earlier list under the same id, dropping items already
        // added to it.
        mFolderItems.put(custId, new ArrayList<Item>());
        // The folder's content list is registered even when addItem refuses the folder, and true
        // is returned either way.
        addItem(customFolder);
        return true;
    }

    /**
     * Convenience method to remove a folder from the page view.
     * @param custId the id of the folder
     * @return true on success
     */
    protected boolean removeFolder(String custId) {
        // The content list is dropped before the folder itself is searched for, so items named for
        // this id afterwards are rejected.
        List<Item> folderItems = mFolderItems.remove(custId);
        if (folderItems != null) {
            folderItems.clear();
        }
        FolderItem folderToRemove = null;
        for (Item item : getItems()) {
            if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem)item;
                // The id match ignores case here, while the folder content map is keyed
                // case-sensitively.
                if (custId.equalsIgnoreCase(folderItem.getCustId())) {
                    folderToRemove = folderItem;
                    break;
                }
            }
        }
        return folderToRemove != null ? removeItem(folderToRemove) : false;
    }

    /**
     * Convenience method to create and add a shortcut item to the page view.
     * @param name the label of the shortcut
     * @param uri the launch intent uri reference
     * @param iconPackageName if the icon is resolved from a package
     * @param iconResourceName if the icon is resolved from a resource
     * @param iconFilename if the icon was resolved from bitmap data
     * @param pane the index of the pane that owns this item
     * @param position the position of this item on a non-paged linear layout implementation
     * @param positionX the x position coordinate
     * @param positionY the y position coordinate
     * @param custId the id of the folder this shortcut should belong to, can be null for top-level item
     * @return true if the shortcut was added
     */
    protected boolean addShortcut(String name, String uri, String iconPackageName,
            String iconResourceName, String iconFilename, int pane, int position,
            int positionX, int positionY, String custId) {
        ShortcutItem shortcut;
        String pageViewId;

        if (custId != null) {
            pageViewId = "folder";
        } else {
            pageViewId = getPageViewName();
        }
        shortcut = CustomizationUtils.createShortcutItem(pageViewId, name, uri, iconPackageName,
                pane, position, positionX, positionY, iconResourceName, iconFilename);
        if (shortcut != null) {
            // Only allow adding items to a folder if the folder has been added
            if (custId != null) {
                List<Item> folderItems = mFolderItems.get(custId);
                if (folderItems != null) {
                    folderItems.add(shortcut);
                    return true;
                }
            } else if (addItem(shortcut)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience method to create and add an internal function item to the page view
     * @param pane the index of the pane that owns this item
     * @param position the position of this item on a non-paged linear layout implementation
     * @param positionX the x position coordinate
     * @param positionY the y position coordinate
     * @param type the function type, currently only "search" is supported
     * @param ctx the context
     * @return true on success
     */
    private boolean addInternalFunction(int pane, int position, int positionX, int positionY,
                                String type, Context ctx) {
        String pageViewId = getPageViewName();
        InternalFunctionItem item = CustomizationUtils.createInternalFunctionItem(pageViewId,
                pane, position, positionX, positionY, type, ctx);
        return (item != null) && addItem(item);
    }

    /**
     * Convenience method to remove a shortcut item from the page view.
     * @param name the label of the shortcut
     * @param uri the launch intent uri reference
     * @param custId the id of the folder this shortcut should belong to, can be null for top-level item
     * @return true if the shortcut was removed
     */
    protected boolean removeShortcut(String name, String uri, String custId) {
        // The probe shortcut is built only from name and uri; finding a stored shortcut depends on
        // ShortcutItem equality matching on those values.
        ShortcutItem tempShortcut = CustomizationUtils.createShortcutItem(getPageViewName(), name, uri);
        int position;

        if (tempShortcut != null) {
            if (custId != null) {
                List<Item> folderItems = mFolderItems.get(custId);
                if (folderItems != null) {
                    position = folderItems.indexOf(tempShortcut);
                    if (position >= 0) {
                        // The stored instance found by indexOf is removed instead of the probe,
                        // since onRemoveItem may need the real reference.
                        ShortcutItem shortcut = (ShortcutItem) folderItems.get(position);
                        return folderItems.remove(shortcut);
                    }
                }
            } else {
                List<Item> itemList = getItems();
                position = itemList.indexOf(tempShortcut);
                if (position >= 0) {
                    ShortcutItem listItem = (ShortcutItem) itemList.get(position);
                    return removeItem(listItem);
                }
            }
        }
        return false;
    }

    @Override
    protected final boolean handleSettingsGroup(String group, String custId, HashMap<String, String> properties) {
        // Unsupported groups are reported as not handled before any properties are read.
        if (!supportsGroup(group)) {
            return false;
        }
        switch (group) {
            case "activities": {
                String packageName = properties.get("package-name");
                String name = CustomizationUtils.getQualifiedName(
                        properties.get("name"), packageName);
                String folder = properties.get("folder");
                // Missing or unparsable numbers fall back to pane 0, x 0, y 0 and position -1.
                int pane = StringUtil.parseInt(
                        properties.get("pane"), 0);
                int position = StringUtil.parseInt(
                        properties.get("position"),
                        -1);
                int pcX = StringUtil.parseInt(
                        properties.get("x"), 0);
                int pcY = StringUtil.parseInt(
                        properties.get("y"), 0);
                // The activity is checked for the current user only.
                if (mPackageHandler.isActivityInstalled(packageName, name, Process.myUserHandle())) {
                    addActivity(pane, position, pcX, pcY, folder, name, packageName);
                } else {
                    // When the named activity is missing, an installed cross-matching target under
                    // the same package is tried; otherwise the entry is silently skipped.
                    String originalName = mPackageHandler.getTargetActivityName(name, packageName);
                    if (originalName != null) {
                        // Cross matching activity target is installed
                        addActivity(pane, position, pcX, pcY, folder, originalName, packageName);
                    } else if (name != null && packageName != null &&
                            packageName.equals("com.android.stk")) {
                        /* The SIM toolkit app may not be installed, add the item anyway */
                        addActivity(pane, position, pcX, pcY, folder, name, packageName);
                    }
                }
                // Every known group returns true even when the add or remove did nothing, so
                // failures inside a group are not reported to the caller.
                return true;
            }
            case "remove-activities": {
                String packageName = properties.get("package-name");
                String name = CustomizationUtils.getQualifiedName(
                        properties.get("name"), packageName);
                String folder = properties.get("folder");
                if (!removeActivityItem(name, packageName, folder)) {
                    // Fall back to the cross matching activity target
                    name = mPackageHandler.getTargetActivityName(name, packageName);
                    if (name != null) {
                        removeActivityItem(name, packageName, folder);
                    }
                }
                return true;
            }
            case "internal-functions": {
                String type = properties.get("type");
                int pane = StringUtil.parseInt(
                        properties.get("pane"), 0);
                int position = StringUtil.parseInt(
                        properties.get("position"),
                        -1);
                int pcX = StringUtil.parseInt(
                        properties.get("x"), 0);
                int pcY = StringUtil.parseInt(
                        properties.get("y"), 0);
                addInternalFunction(pane, position, pcX, pcY, type, mContext);
                return true;
            }
            case "shortcuts": {
                String name = properties.get("name");
                String uriString = properties.get("uri");
                String iconPackage = properties.get("icon-package-name");
                String iconResourceName = properties.get("icon-resource-name");
                String iconFilename = properties.get("icon-filename");
                String folder = properties.get("folder");
                int pane = StringUtil.parseInt(
                        properties.get("pane"), 0);
                int position = StringUtil.parseInt(
                        properties.get("position"),
                        -1);
                int pcX = StringUtil.parseInt(
                        properties.get("x"), 0);
                int pcY = StringUtil.parseInt(
                        properties.get("y"), 0);
                addShortcut(name, uriString, iconPackage, iconResourceName, iconFilename,
                        pane, position, pcX, pcY, folder);
                return true;
            }
            case "remove-shortcuts": {
                String name = properties.get("name");
                String uriString = properties.get("uri");
                String folder = properties.get("folder");
                removeShortcut(name, uriString, folder);
                return true;
            }
            case "folders": {
                String folderName = properties.get("name");
                String category = properties.get("category");
                String folderId = properties.get("id");
                int pane = StringUtil.parseInt(
                        properties.get("pane"), 0);
                int position = StringUtil.parseInt(
                        properties.get("position"),
                        -1);
                int pcX = StringUtil.parseInt(
                        properties.get("x"), 0);
                int pcY = StringUtil.parseInt(
                        properties.get("y"), 0);
                // Without a name the label comes from the category lookup, and without an id the
                // name doubles as the id, so two unnamed folders of one category share an id.
                if (folderName == null) {
                    folderName = CustomizationUtils.getFolderName(mCategories,
                            mFolderLocalizedNames, category);
                }
                if (folderId == null) {
                    folderId = folderName;
                }
                addFolder(pane, position, pcX, pcY, folderId, folderName, category);
                return true;
            }
            case "remove-folders": {
                String name = properties.get("name");
                String id = properties.get("id");
                // Without an id the name is used, matching the id fallback used for "folders".
                if (id == null) {
                    id = name;
                }
                removeFolder(id);
                return true;
            }
            default: {
                // Any other group is handled as a plain key
                return handleKey(group, properties);
            }
        }
    }
}

/*
 * Builds the desktop page view's item layout from customization tags and persists it. handleKey
 * turns widget and advanced-widget tags into items that land in mCache, the single list that every
 * add, remove, overlap and bounds step works on. isWithinBounds checks locations against the
 * maximum spans read from resources and against the page count. preCustomization can wipe existing
 * app widgets first. applyCustomization writes page preferences, runs the base customization,
 * swaps placeholder widget items for registered ones and may place a tip item. store writes the
 * cache and preferences, while postCustomization loads and finalizeCustomization configures the
 * advanced widgets that carry extra customization values.
 */
package com.midevo.home.desktop;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.customization.CustomizationUtils;
import com.midevo.home.customization.PageViewCustomization;
import com.midevo.home.customization.StringUtil;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.TipItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.search.SearchUtil;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.UserComponentName;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.ui.widget.AdvWidgetExceptionHandler;
import com.midevo.home.ui.widget.HomeAdvWidget;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;
import com.midevo.home.util.HomeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map.Entry;
import java.util.Set;

public abstract class DesktopCustomization extends PageViewCustomization {

    private static final String TAG = DesktopCustomization.class.getSimpleName();
    /**
     * Tags this customization accepts through supportsGroup; only the widget and advanced-widget
     * ones are interpreted by handleKey, and the rest return false there.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
            "activities",
            "remove-activities",
            "widgets",
            "remove-widgets",
            "advanced-widgets",
            "remove-advanced-widgets",
            "shortcuts",
            "remove-shortcuts",
            "internal-functions",
            "folders",
            "remove-folders"
    };
    private final Storage mStorage;
    private final String mPageViewName;
    private final DesktopPreferenceManager mPreferences;
    /**
     * Working list of every item added during customization; registerAppWidgets rewrites its
     * entries, store persists it, and getItems returns it directly, so callers see and change the
     * same list.
     */
    private final ArrayList<Item> mCache = new ArrayList<Item>(50);
    /**
     * Maximum desktop row and column extents from resources, used by isWithinBounds as inclusive
     * upper limits for row + rowSpan and col + colSpan.
     */
    private final int mRowSpan;
    private final int mColSpan;
    private final int mNumberOfPages;
    private final int mHomePage;
    /**
     * When true, preCustomization deletes all existing app widgets before the new layout is
     * applied.
     */
    private boolean mRemoveOldWidgets = false;

    public DesktopCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage,
            ResourceManager rManager, int numberOfPages, int homePage,
            String pageViewName, DesktopPreferenceManager preferences, boolean removeOldWidgets) {
        super(context, packageHandler, folderManager);
        mStorage = storage;
        mPageViewName = pageViewName;
        mPreferences = preferences;
        mRowSpan = rManager.getInteger(R.integer.desktop_max_rowspan);
        mColSpan = rManager.getInteger(R.integer.desktop_max_colspan);
        mNumberOfPages = numberOfPages;
        mHomePage = homePage;
        mRemoveOldWidgets = removeOldWidgets;
    }

    @Override
    public void preCustomization(int customizationsCompletedMask) {
        super.preCustomization(customizationsCompletedMask);
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        // Remove old widgets if specified so in customization xml
        if (manager != null && mRemoveOldWidgets) {
            manager.deleteAllWidgets();
        }
    }

    @Override
    public boolean applyCustomization() {
        // Preferences are written before the base customization runs; addTipItem later rereads
        // them and uses the home page id as its starting page.
        updatePreferences();
        boolean ret = super.applyCustomization();

        // Register any app widgets via AppWidgetHost
        registerAppWidgets();

        if (isTipItemEnabled()) {
            // Add a tip item to homescreen
            addTipItem();
        }
        return ret;
    }

    private boolean isTipItemEnabled() {
        return mContext.getResources().getBoolean(R.bool.configurable_show_spotlight_tip_on_homepage);
    }

    /**
     * Registers all app widgets via the AppWidgetHost.
     */
    private void registerAppWidgets() {
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (manager != null) {
            // A ListIterator lets entries be replaced or removed in place while walking the cache;
            // calling add or remove on mCache directly inside this loop would break the iteration.
            ListIterator<Item> il = mCache.listIterator();
            while (il.hasNext()) {
                Item item = il.next();
                if (item instanceof WidgetItem) {
                    WidgetItem widget = (WidgetItem) item;
                    int id = manager.registerAppWidgetIdSync(widget.getPackageName(),
                            widget.getClassName(), widget.getUser());
                    // A valid id yields a fresh WidgetItem carrying that id, with the old item's
                    // location and page view name copied over; an invalid id drops the widget from
                    // the cache so it is never stored. When the manager is null, the placeholders
                    // keep INVALID_APPWIDGET_ID.
                    if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        WidgetItem widgetItem = new WidgetItem(id, widget.getPackageName(),
                                widget.getClassName(), widget.getUser());
                        widgetItem.setLocation(widget.getLocation());
                        widgetItem.setPageViewName(widget.getPageViewName());
                        il.set(widgetItem);
                    } else {
                        il.remove();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // Spans must be at least 1, and the far edge may reach but not pass the maximum: with
        // mRowSpan 4, row 2 and rowSpan 2 give 4 and pass, while rowSpan 3 gives 5 and is
        // rejected. Pages run from 0 to mNumberOfPages - 1.
        return location.grid.row >= 0
                && location.grid.col >= 0
                && location.grid.rowSpan >= 1
                && location.grid.colSpan >= 1
                && location.grid.row + location.grid.rowSpan <= mRowSpan
                && location.grid.col + location.grid.colSpan <= mColSpan
                && location.page >= 0
                && location.page < mNumberOfPages;
    }

    private void updatePreferences() {
        // The left page id is always set to 0, and the home page comes from the constructor
        // argument without being checked against the page count.
        mPreferences.setNumberOfPages(mNumberOfPages);
        mPreferences.setLeftPageId(0);
        mPreferences.setHomePageId(mHomePage);
    }

    @Override
    public void postCustomization() {
        super.postCustomization();
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        if (manager != null) {
            // Only advanced widgets with a customization map are loaded here; handleKey leaves the
            // map null when a tag carries no extra attributes.
            Iterator<Item> il = mCache.iterator();
            while (il.hasNext()) {
                Item item = il.next();
                if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem widget = (AdvWidgetItem) item;
                    if (widget.getCustomization() != null) {
                        HomeAdvWidget loadedWidget = null;
                        String packageName = widget.getPackageName();
                        String className = widget.getClassName();
                        try {
                            // A thrown exception is reported through AdvWidgetExceptionHandler and
                            // leaves loadedWidget null, so both kinds of failure end in the
                            // warning below and the loop continues with the next item.
                            loadedWidget = manager.loadWidgetSync(packageName, className, widget.getId());
                        } catch (Exception e) {
                            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA(
                                    "AdvWidget",
                                    mContext,
                                    packageName,
                                    className,
                                    "Error loading advanced widget due to ",
                                    e);
                        }
                        if (loadedWidget == null) {
                            Log.w(TAG, "Failed loading advanced widget " + packageName + " / "
                                    + className);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void clearData() {
        // Removes stored items for this page view only, but clears every desktop preference.
        mStorage.clear(mPageViewName);
        mPreferences.clearAll();
    }

    @Override
    public void finalizeCustomization() {
        super.finalizeCustomization();
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        if (manager != null) {
            Iterator<Item> il = mCache.iterator();
            while (il.hasNext()) {
                Item item = il.next();
                if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem widget = (AdvWidgetItem) item;
                    // Each string pair of the map is copied into a Bundle that the manager applies
                    // to the widget; widgets without a map are left untouched.
                    HashMap<String, String> map = widget.getCustomization();
                    if (map != null) {
                        Bundle bundle = new Bundle();
                        Set<Entry<String, String>> entries = map.entrySet();
                        for (Entry<String, String> entry : entries) {
                            bundle.putString(entry.getKey(), entry.getValue());
                        }
                        manager.customizeAdvWidget(widget, bundle);
                    }
                }
            }
        }
    }

    @Override
    protected void store() {
        // The whole cache is written under this page view's name, including the entries rewritten
        // by registerAppWidgets and any tip item.
        mStorage.insertPageViewItems(mPageViewName, mCache);
        mPreferences.store(true);
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        removeOverlappingItems(mCache, item);
    }

    @Override
    protected boolean onAddItem(Item item) {
        mCache.add(item);
        return true;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        // Removal relies on Item equality as defined by the item classes, and returns false when
        // nothing matched.
        return mCache.remove(item);
    }

    @Override
    protected List<Item> getItems() {
        // Returns the live cache, not a copy.
        return mCache;
    }

    @Override
    protected boolean handleKey(String key, HashMap<String, String> args) {
        // Only these four keys are handled; every other key, including the other supported tags,
        // returns false.
        if ("widgets".equals(key)) {
            String appPackage = args.get("package-name");
            String widgetName = CustomizationUtils.getQualifiedName(
                    args.get("name"), appPackage);
            // Positions and sizes are parsed with 0 as the default; the "x" value is passed in the
            // fourth argument position and "y" in the fifth.
            int page = StringUtil.parseInt(args.get("pane"), 0);
            int row = StringUtil.parseInt(args.get("x"), 0);
            int col = StringUtil.parseInt(args.get("y"), 0);
            int width = StringUtil.parseInt(args.get("width"), 0);
            int height = StringUtil.parseInt(args.get("height"), 0);
            addAppWidget(appPackage, widgetName, page, row, col, width, height);
            return true;
        } else if ("remove-widgets".equals(key)) {
            String appPackage = args.get("package-name");
            String widgetName = CustomizationUtils.getQualifiedName(
                    args.get("name"), appPackage);
            removeAppWidget(appPackage, widgetName);
            return true;
        } else if ("advanced-widgets".equals(key)) {
            String appPackage = args.get("package-name");
            String widgetName = CustomizationUtils.getQualifiedName(
                    args.get("name"), appPackage);
            int page = 0;
            int row = 0;
            int col = 0;
            int width = 0;
            int height = 0;
            HashMap<String, String> customization = null;
            // Known placement keys are parsed as in the widgets branch, and every other attribute
            // goes into the customization map. The map is created lazily, so it stays null when
            // there are no such attributes. Example: args {package-name, name, pane=1, color=red}
            // give page 1 and the map {color=red}.
            Set<Entry<String, String>> entries = args.entrySet();
            for (Entry<String, String> entry : entries) {
                String entryKey = entry.getKey();
                String value = entry.getValue();
                if ("package-name".equals(entryKey)
                        || "name".equals(entryKey)) {
                    continue;
                } else if ("pane".equals(entryKey)) {
                    page = StringUtil.parseInt(value, 0);
                } else if ("x".equals(entryKey)) {
                    row = StringUtil.parseInt(value, 0);
                } else if ("y".equals(entryKey)) {
                    col = StringUtil.parseInt(value, 0);
                } else if ("width".equals(entryKey)) {
                    width = StringUtil.parseInt(value, 0);
                } else if ("height".equals(entryKey)) {
                    height = StringUtil.parseInt(value, 0);
                } else {
                    // Any other key is passed on as widget customization
                    if (customization == null) {
                        customization = new HashMap<String, String>();
                    }
                    customization.put(entryKey, value);
                }
            }
            // Without a qualified name, the class name falls back to the package plus
            // ".SemcWidget"; the removal branch uses the same fallback, so both address the same
            // component.
            if (TextUtils.isEmpty(widgetName)) {
                widgetName = appPackage + ".SemcWidget";
            }
            addAdvWidget(appPackage, widgetName, page, row, col, width, height, customization);
            return true;
        } else if ("remove-advanced-widgets".equals(key)) {
            String appPackage = args.get("package-name");
            String widgetName = CustomizationUtils.getQualifiedName(
                    args.get("name"), appPackage);
            if (TextUtils.isEmpty(widgetName)) {
                widgetName = appPackage + ".SemcWidget";
            }
            removeAdvWidget(appPackage, widgetName);
            return true;
        }
        return false;
    }

    @Override
    public String getPageViewName() {
        return mPageViewName;
    }

    @Override
    protected boolean supportsGroup(String key) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, key);
    }

    /**
     * Adds the widget only if it is installed for the main user. The item starts with
     * INVALID_APPWIDGET_ID and gets its real id later in registerAppWidgets. Returns the result of
     * addItem, or false when the widget is not installed.
     */
    protected boolean addAppWidget(String appPackage, String widgetName, int page,
            int col, int row, int spanX, int spanY) {
        boolean result = false;
        UserHandle user = mPackageHandler.getMainUser();
        UserComponentName widgetComponent = new UserComponentName(appPackage, widgetName, user);
        if (mPackageHandler.isWidgetInstalled(widgetComponent)) {
            WidgetItem widget = new WidgetItem(AppWidgetManager.INVALID_APPWIDGET_ID,
                    appPackage, widgetName, user);
            ItemLocation location = new ItemLocation(page, col, row, spanX, spanY);
            widget.setLocation(location);
            widget.setPageViewName(getPageViewName());
            result = addItem(widget);
        }
        return result;
    }

    /**
     * Requires the advanced-widget manager and requires the component to be in the package
     * handler's advanced widget list; the item gets its id from the manager at creation, and
     * postCustomization later loads the widget by that id.
     */
    protected boolean addAdvWidget(String appPackage, String widgetName, int page,
            int col, int row, int spanX, int spanY, HashMap<String, String> map) {
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (manager != null) {
            ComponentName advWidget = new ComponentName(appPackage, widgetName);
            if (mPackageHandler.getAdvancedWidgets().contains(advWidget)) {
                ItemLocation location = new ItemLocation(page, -1, col, row, spanX, spanY);
                AdvWidgetItem widget = new AdvWidgetItem(appPackage, widgetName,
                        manager.generateId(), map);
                widget.setLocation(location);
                widget.setPageViewName(getPageViewName());
                return addItem(widget);
            }
        }
        return false;
    }

    protected boolean removeAppWidget(String appPackage, String widgetName) {
        // Tells the manager to remove the widget, then drops every matching cached item; with no
        // manager nothing is removed and false is returned.
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (manager != null) {
            manager.removeAppWidget(appPackage, widgetName);
            List<WidgetItem> foundItems = findWidgets(mCache, appPackage, widgetName);
            for (WidgetItem item : foundItems) {
                removeItem(item);
            }
            return true;
        }
        return false;
    }

    protected boolean removeAdvWidget(String appPackage, String widgetName) {
        // Always returns true, even when no cached item matched.
        List<AdvWidgetItem> foundItems = findAdvWidgets(mCache, appPackage, widgetName);
        for (AdvWidgetItem item : foundItems) {
            removeItem(item);
        }
        return true;
    }

    private List<WidgetItem> findWidgets(ArrayList<Item> model, String packageName, String name) {
        List<WidgetItem> foundItems = new ArrayList<WidgetItem>();
        Iterator<Item> it = model.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (item instanceof WidgetItem) {
                WidgetItem widget = (WidgetItem) item;
                // Matches on both package and class name exactly.
                if (widget.getPackageName().equals(packageName) && name.equals(widget.getClassName())) {
                    foundItems.add(widget);
                }
            }
        }
        return foundItems;
    }

    private List<AdvWidgetItem> findAdvWidgets(ArrayList<Item> model, String appPackage, String widgetName) {
        List<AdvWidgetItem> foundItems = new ArrayList<AdvWidgetItem>();
        Iterator<Item> it = model.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem widget = (AdvWidgetItem) item;
                // A null widgetName matches every advanced widget of the package.
                if (widgetName != null) {
                    if (widget.getPackageName().equals(appPackage) && widgetName.equals(widget.getClassName())) {
                        foundItems.add(widget);
                    }
                } else {
                    if (widget.getPackageName().equals(appPackage)) {
                        foundItems.add(widget);
                    }
                }
            }
        }
        return foundItems;
    }

    /**
     * Drops every cached item whose location overlaps the new item's; for app widgets it also asks
     * the manager to remove the widget by its id. Without a manager the item is still dropped from
     * the list, and Iterator.remove keeps the walk valid while deleting.
     */
    private void removeOverlappingItems(ArrayList<Item> model, Item item) {
        Iterator<Item> it = model.iterator();
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        while (it.hasNext()) {
            final Item itItem = it.next();
            if (itItem.getLocation().overlaps(item.getLocation())) {
                if (itItem instanceof WidgetItem) {
                    WidgetItem widget = (WidgetItem) itItem;
                    if (manager != null) {
                        manager.removeAppWidget(widget.getAppWidgetId());
                    }
                }
                it.remove();
            }
        }
    }

    private void addTipItem() {
        ResourceManager resourceManager = HomeApplication.getResourceManager(mContext);
        Grid grid = DesktopPresenter.createDesktopGrid(resourceManager);
        final int gridColSpan = grid.getNumCols();
        final int gridRowSpan = grid.getNumRows();

        // The tip is at most 4 columns wide, plus one on odd column counts, and at most 2 rows
        // tall, both clipped to the grid. Example: 7 columns give min(5, 7) = 5 and a search area
        // starting at column (7 - 5) / 2 = 1; 4 columns give width 4 starting at column 0.
        final int maxTipColSpan = Math.min(4 + gridColSpan % 2, gridColSpan);
        final int maxTipRowSpan = Math.min(2, gridRowSpan);

        // The first search is limited to the centered column band over the full grid height,
        // starting from the home page and covering the pages listed in the preferences.
        final GridRect searchArea = new GridRect();
        searchArea.col = (gridColSpan - maxTipColSpan) / 2;
        searchArea.colSpan = maxTipColSpan;
        searchArea.row = 0;
        searchArea.rowSpan = gridRowSpan;

        mPreferences.read();
        List<Item> items = getItems();
        int startPage = mPreferences.getHomePageId();
        int[] pageArray = DesktopModel.getPages(mPreferences);
        ItemLocation location = SearchUtil.getFirstVacantLocation(
                maxTipColSpan,
                maxTipRowSpan,
                items,
                startPage,
                pageArray,
                searchArea,
                grid);

        // If the centered band has no room, the search repeats over the whole grid; if that also
        // fails, no tip item is added.
        if (location == null) {
            location = SearchUtil.getFirstVacantLocation(
                    maxTipColSpan,
                    maxTipRowSpan,
                    items,
                    startPage,
                    pageArray,
                    grid);
        }

        if (location != null) {
            // The tip uses the id stored in preferences and goes through addItem like any other
            // customization item.
            final TipItem tipItem = new TipItem(mPreferences.getDesktopEnterTipId());
            tipItem.setPageViewName(mPageViewName);
            tipItem.setLocation(location);
            addItem(tipItem);
        }
    }
}

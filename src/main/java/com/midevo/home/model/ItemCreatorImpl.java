/*
 * Copies and creates home-screen items, registering a fresh id for each widget copy and storing
 * every folder copy with copies of its content. createItem is the synchronous core: it switches on
 * the item's type, and createItemsSync, addItemToFolder and insertFolder all build on it, so
 * nested folders are copied recursively. copy and create either finish at once or hand a forwarder
 * to a widget or shortcut manager. Every result, immediate or later, ends in notifyListener or
 * notifyFailure, which post to the caller's handler or to mHandler. destroyItem releases what the
 * copies took: widget ids and cached folders.
 */
package com.midevo.home.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.UserHandle;

import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.TipItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.ui.widget.HomeAdvWidget;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Creates the items of the models. Shortcuts are created through the ShortcutManager, app widgets
 * get a new id from the HomeAppWidgetManager, advanced widgets a new UUID from the
 * HomeAdvWidgetManager, and folders are stored through the FolderManager. Results of the
 * asynchronous methods are posted to the given handler, or to the handler of this creator when
 * none is given. The callbacks of the asynchronous managers are the nested forwarder classes,
 * which pass each result on to the result listener.
 */
public class ItemCreatorImpl implements ItemCreator {
    /**
     * Used only to read the default folder names in createFolder.
     */
    private final Context mContext;
    /**
     * Fallback for notifyListener and notifyFailure when a caller passes no handler.
     */
    private final Handler mHandler;
    private final ShortcutManager mShortcutManager;
    /**
     * Serves folder content when a folder has no temporary items, stores new folders and their
     * content, and drops cached folders in destroyItem.
     */
    private final FolderManager mFolderManager;

    public ItemCreatorImpl(Context context, Handler handler, ShortcutManager shortcutManager,
            FolderManager folderManager) {
        mContext = context;
        mHandler = handler;
        mShortcutManager = shortcutManager;
        mFolderManager = folderManager;
    }

    /**
     * Returns a new item with the location and page view of the given one, or null if it cannot
     * be created. Folder copies are stored with copies of their temporary items, or else of their
     * content, as content.
     */
    @Override
    public Item createItem(Item item) {
        // Stays null for any type not listed below, and for widgets whose manager is missing or
        // gives no id, so callers get null.
        Item newItem = null;
        if (item instanceof ActivityItem) {
            newItem = new ActivityItem((ActivityItem) item);
        } else if (item instanceof ShortcutItem) {
            newItem = new ShortcutItem((ShortcutItem) item);
        } else if (item instanceof InternalFunctionItem) {
            newItem = new InternalFunctionItem((InternalFunctionItem) item);
        } else if (item instanceof TipItem) {
            // A tip is rebuilt from its tip id alone; location and page view are set after the
            // switch.
            newItem = new TipItem(((TipItem) item).getTipId());
        } else if (item instanceof FolderItem) {
            FolderItem folder = (FolderItem) item;
            // If there are no temporary items, the folder manager's stored content is copied
            // instead; insertFolder copies each entry through createItem again, so a nested folder
            // is copied and stored in turn.
            List<Item> content = folder.getTemporaryItems();
            newItem = insertFolder(new FolderItem(folder),
                    content != null ? content : mFolderManager.getFolderItems(folder));
        } else if (item instanceof WidgetItem) {
            WidgetItem widget = (WidgetItem) item;
            HomeAppWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            // A missing manager also yields 0, so both cases skip the widget and the result stays
            // null.
            int id = manager != null ? manager.registerAppWidgetIdSync(widget.getPackageName(),
                    widget.getClassName(), widget.getUser()) : 0;
            if (id != 0) {
                newItem = new WidgetItem(id, widget.getPackageName(), widget.getClassName(),
                        widget.getUser());
            }
        } else if (item instanceof AdvWidgetItem) {
            // The widget itself is loaded by its resource loader through the new UUID.
            AdvWidgetItem widget = (AdvWidgetItem) item;
            HomeAdvWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
            if (manager != null) {
                // The new item gets a UUID from generateId, so it never shares its id with the
                // source widget.
                newItem = new AdvWidgetItem(widget.getPackageName(), widget.getClassName(),
                        manager.generateId(), widget.getCustomization());
            }
        }
        if (newItem != null) {
            // The copy gets ItemLocation.copy of the source location rather than the source's own
            // location object.
            newItem.setLocation(ItemLocation.copy(item.getLocation()));
            newItem.setPageViewName(item.getPageViewName());
        }
        return newItem;
    }

    @Override
    public List<Item> createItemsSync(List<Item> allItems) {
        // Sized for the input, but items createItem cannot copy are dropped: three items where one
        // widget fails to register give a list of two, in input order.
        List<Item> items = new ArrayList<Item>(allItems.size());
        for (Item item : allItems) {
            Item newItem = createItem(item);
            if (newItem != null) {
                items.add(newItem);
            }
        }
        return items;
    }

    @Override
    public void destroyItem(Item item) {
        // Only widgets and folders hold anything to release; other types, and null, fall through
        // with no effect.
        if (item instanceof WidgetItem) {
            HomeAppWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            if (manager != null) {
                manager.removeAppWidget(((WidgetItem) item).getAppWidgetId());
            }
        } else if (item instanceof AdvWidgetItem) {
            HomeAdvWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
            if (manager != null) {
                manager.removeWidget(((AdvWidgetItem) item).getId());
            }
        } else if (item instanceof FolderItem) {
            mFolderManager.removeCachedFolder((FolderItem) item);
        }
    }

    /**
     * Callers pass the folder first and the item to add second; a copy of the item is added at
     * the end of the folder, and the folder is the result.
     */
    @Override
    public boolean addItemToFolder(Item folder, Item item, ResultListener listener,
            Handler executionHandler) {
        // The item is copied before the folder type is checked; either failure is reported with
        // status 0 and a false return.
        Item folderItem = createItem(item);
        if (!(folder instanceof FolderItem) || folderItem == null) {
            notifyFailure(executionHandler, listener, 0);
            return false;
        }
        mFolderManager.addItem((FolderItem) folder, folderItem);
        // The listener gets the folder object that was passed in, not a copy.
        notifyListener(executionHandler, listener, folder);
        return true;
    }

    /**
     * The new folder has the first default folder name and lies in the "temp_folder" page view
     * until the caller places it.
     */
    @Override
    public boolean createFolder(List<Item> items, ResultListener listener,
            Handler executionHandler) {
        // A random UUID gives each new folder a distinct id, even though every new folder starts
        // with the same name.
        String name = mContext.getResources().getStringArray(R.array.folder_default_names)[0];
        FolderItem folder = new FolderItem(name, UUID.randomUUID().toString());
        folder.setPageViewName("temp_folder");
        // Placeholder location; only the "temp_folder" page view distinguishes the folder until it
        // is placed.
        folder.setLocation(new ItemLocation(0, 0));
        // The given items are copied by insertFolder and the originals are left as they are; this
        // method always returns true.
        notifyListener(executionHandler, listener, insertFolder(folder, items));
        return true;
    }

    /**
     * App widgets and advanced widgets are registered asynchronously; other items are copied.
     */
    @Override
    public boolean copy(Item item, ResultListener listener, Handler executionHandler) {
        if (item instanceof WidgetItem) {
            WidgetItem widget = (WidgetItem) item;
            HomeAppWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            if (manager == null) {
                notifyFailure(executionHandler, listener, 0);
                return false;
            }
            // The same execution handler goes to the manager and to the forwarder, which gives the
            // new WidgetItem the source's location and page view.
            manager.registerAppWidgetAsync(widget.getPackageName(), widget.getClassName(),
                    widget.getUser(), new AppWidgetRegisteredForwarder(this, widget.getPackageName(),
                            widget.getClassName(), widget.getUser(), item, executionHandler,
                            listener), executionHandler);
        } else if (item instanceof AdvWidgetItem) {
            HomeAdvWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
            if (manager == null) {
                notifyFailure(executionHandler, listener, 0);
                return false;
            }
            // A fresh id is loaded rather than the source's; the forwarder builds the item from
            // the loaded widget and keeps the source's customization.
            manager.loadWidgetAsync(item.getPackageName(), ((AdvWidgetItem) item).getClassName(),
                    manager.generateId(),
                    new AdvWidgetLoadForwarder(this, item, executionHandler, listener),
                    executionHandler);
        } else {
            // Every other type is copied synchronously, and the result is still delivered through
            // a posted callback.
            Item newItem = createItem(item);
            if (newItem == null) {
                notifyFailure(executionHandler, listener, 0);
                return false;
            }
            notifyListener(executionHandler, listener, newItem);
        }
        // True only means the request was accepted; an asynchronous registration or load can still
        // end in onFailure.
        return true;
    }

    /**
     * A shortcut whose intent asks for a shortcut to be created (as the shortcut picker makes
     * them, with the activity class name as label) launches that activity, and its result
     * becomes the new shortcut; any other item is copied.
     */
    @Override
    public boolean create(Item item, ResultListener listener, Handler executionHandler) {
        // Items that are not shortcuts get no intent, so they take the copy path.
        Intent intent = item instanceof ShortcutItem ? item.getIntent() : null;
        if (intent == null || !Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            return copy(item, listener, executionHandler);
        }
        if (intent.getComponent() == null) {
            // The label is used as the class name within the item's package, on the intent that
            // getIntent returned.
            intent.setClassName(item.getPackageName(), ((ShortcutItem) item).getLabel());
        }
        // A null shortcut from the manager is reported as a failure with status 0, just like an
        // explicit failure.
        mShortcutManager.launchShortcutIntent(intent,
                new ShortcutCreatedForwarder(this, executionHandler, listener), executionHandler);
        return true;
    }

    /**
     * The listener is always posted to, never called directly, so it runs after the current call
     * returns even on the handler's own thread; with no listener nothing is posted.
     */
    void notifyListener(Handler handler, final ResultListener listener, final Item item) {
        if (listener != null) {
            (handler != null ? handler : mHandler).post(() -> listener.onResult(item));
        }
    }

    /**
     * The status is 0 for a failure the user need not be told about, otherwise the id of a string
     * resource describing it.
     */
    void notifyFailure(Handler handler, final ResultListener listener, final int status) {
        // Posted like notifyListener, so a synchronous false return reaches the caller before
        // onFailure runs.
        if (listener != null) {
            (handler != null ? handler : mHandler).post(() -> listener.onFailure(status));
        }
    }

    /**
     * Stores the folder with copies of the items, numbered in order in the "folder" page view.
     */
    private FolderItem insertFolder(FolderItem folder, List<Item> items) {
        // Positions count only the items that were copied: for [A, a widget that fails, B], A
        // lands at (0, 0) and B at (0, 1).
        List<Item> folderItems = new ArrayList<Item>(items.size());
        for (Item item : items) {
            Item folderItem = createItem(item);
            if (folderItem != null) {
                // Replaces the page view name that createItem copied from the source.
                folderItem.setPageViewName("folder");
                folderItem.setLocation(new ItemLocation(0, folderItems.size()));
                folderItems.add(folderItem);
            }
        }
        mFolderManager.insertFolder(folder, folderItems);
        // Returns the same folder object it was given, now stored with its content.
        return folder;
    }

    /**
     * Adapts the shortcut manager's callbacks to a ResultListener on the given handler.
     */
    private static class ShortcutCreatedForwarder implements ShortcutManager.OnShortcutCreatedListener {
        final ItemCreatorImpl mItemCreator;

        final Handler mHandler;

        final ItemCreator.ResultListener mListener;

        ShortcutCreatedForwarder(ItemCreatorImpl itemCreator, Handler handler,
                ItemCreator.ResultListener resultListener) {
            mItemCreator = itemCreator;
            mHandler = handler;
            mListener = resultListener;
        }

        @Override
        public void onShortcutCreated(ShortcutItem shortcutItem) {
            if (shortcutItem != null) {
                mItemCreator.notifyListener(mHandler, mListener, shortcutItem);
            } else {
                mItemCreator.notifyFailure(mHandler, mListener, 0);
            }
        }

        @Override
        public void onShortcutFailed() {
            mItemCreator.notifyFailure(mHandler, mListener, 0);
        }

    }

    /**
     * Adapts an advanced-widget load to a ResultListener; mItem must be an AdvWidgetItem, because
     * onAdvWidgetLoaded casts it to read the customization.
     */
    private static class AdvWidgetLoadForwarder implements HomeAdvWidgetManager.OnLoadListener {
        final ItemCreatorImpl mItemCreator;

        final Handler mHandler;

        final Item mItem;

        final ItemCreator.ResultListener mListener;

        AdvWidgetLoadForwarder(ItemCreatorImpl itemCreator, Item item, Handler handler,
                ItemCreator.ResultListener resultListener) {
            mItemCreator = itemCreator;
            mItem = item;
            mHandler = handler;
            mListener = resultListener;
        }

        @Override
        public void onAdvWidgetLoaded(HomeAdvWidget homeAdvWidget) {
            // Package, class and id come from the loaded widget; only the customization, location
            // and page view come from the source item.
            AdvWidgetItem advWidgetItem = new AdvWidgetItem(homeAdvWidget.getPackageName(),
                    homeAdvWidget.getClassName(), homeAdvWidget.getId(),
                    ((AdvWidgetItem)mItem).getCustomization());

            ItemLocation itemLocation = ItemLocation.copy(mItem.getLocation());
            advWidgetItem.setLocation(itemLocation);
            advWidgetItem.setPageViewName(mItem.getPageViewName());

            mItemCreator.notifyListener(mHandler, mListener, advWidgetItem);
        }

        @Override
        public void onAdvWidgetLoadingFailed(String packageName, String className, UUID uuid) {
            // The visible failure passes an error string id; the silent variant below passes 0.
            mItemCreator.notifyFailure(mHandler, mListener, R.string.error_adv_widget_load_failed);
        }

        @Override
        public void onAdvWidgetLoadingFailedSilent(String packageName, String className, UUID uuid) {
            mItemCreator.notifyFailure(mHandler, mListener, 0);
        }

    }

    /**
     * Holds the package, class and user of the source widget, because the registration callback
     * supplies only a component name and an id.
     */
    private static class AppWidgetRegisteredForwarder implements HomeAppWidgetManager.AppWidgetRegisteredCallback {
        final ItemCreatorImpl mItemCreator;

        final String mClassName;

        final Handler mHandler;

        final Item mItem;

        final ItemCreator.ResultListener mListener;

        final String mPackageName;

        final UserHandle mUser;

        AppWidgetRegisteredForwarder(ItemCreatorImpl itemCreator, String packageName, String className,
                UserHandle userHandle, Item item, Handler handler,
                ItemCreator.ResultListener resultListener) {
            mItemCreator = itemCreator;
            mPackageName = packageName;
            mClassName = className;
            mUser = userHandle;
            mItem = item;
            mHandler = handler;
            mListener = resultListener;
        }

        @Override
        public void onAppWidgetRegistered(ComponentName componentName, int appWidgetId) {
            // The component name is not used; the item is built from the stored package, class and
            // user.
            WidgetItem widgetItem = new WidgetItem(appWidgetId, mPackageName, mClassName, mUser);

            ItemLocation itemLocation = ItemLocation.copy(mItem.getLocation());
            widgetItem.setLocation(itemLocation);
            widgetItem.setPageViewName(mItem.getPageViewName());

            mItemCreator.notifyListener(mHandler, mListener, widgetItem);
        }

        @Override
        public void onAppWidgetRegistrationFailed(boolean userInterrupted) {
            // An interruption by the user gets status 0, so no message is shown; any other failure
            // carries the widget load error title.
            int resourceId = userInterrupted ? 0 : R.string.widget_load_error_title;

            mItemCreator.notifyFailure(mHandler, mListener, resourceId);
        }

    }
}

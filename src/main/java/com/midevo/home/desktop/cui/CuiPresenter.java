/*
 * Keeps a stack of open customization menus, each pairing a grid view with its model. The top view
 * is the only child of the CUI layer. Opening a level saves the keyboard focus of the level below,
 * detaches its view and loads the new model. Closing a level destroys its view and model and
 * re-attaches the level below. Tile clicks are routed by grid item type: menu tiles open models,
 * while themes, settings and wallpapers start activities or tasks. Any other tile becomes an item
 * template via createItem and goes to addToDesktop. For shortcuts and widgets, addToDesktop waits
 * for an asynchronous create, load or bind before asking the callback handler to place the item.
 * Whether each view runs along the bottom or the right edge follows the orientation.
 */
package com.midevo.home.desktop.cui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.UserHandle;
import android.widget.Toast;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.DisplayData;
import com.midevo.home.HomeApplication;
import com.midevo.home.IntentHandler;
import com.midevo.home.R;
import com.midevo.home.cui.CuiGridAdapter;
import com.midevo.home.cui.CuiGridAppModel;
import com.midevo.home.cui.CuiGridHandler.CuiGridType;
import com.midevo.home.cui.CuiGridItem;
import com.midevo.home.cui.CuiGridItemView;
import com.midevo.home.cui.CuiGridMainMenuModel;
import com.midevo.home.cui.CuiGridModel;
import com.midevo.home.cui.CuiGridShortcutModel;
import com.midevo.home.cui.CuiGridView;
import com.midevo.home.cui.CuiGridWallpaperItem;
import com.midevo.home.cui.CuiGridWallpaperModel;
import com.midevo.home.cui.CuiGridWidgetFirstLevelModel;
import com.midevo.home.cui.CuiGridWidgetGroupItem;
import com.midevo.home.cui.CuiGridWidgetLeafItem;
import com.midevo.home.cui.CuiGridWidgetSecondLevelModel;
import com.midevo.home.cui.HeaderView;
import com.midevo.home.cui.WallpaperProvider;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.DesktopPreferences;
import com.midevo.home.iconpacks.IconPacksActivity;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.HomeSettingsActivity;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.transfer.DragSource;
import com.midevo.home.transfer.DropEvent;
import com.midevo.home.transfer.TransferHandler;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.widget.HomeAdvWidget;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;
import com.midevo.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Drives the customization UI in the CUI layer. Open menus form a stack with the main menu at the
 * bottom; only the top one is in the layer. A tap on a tile opens the next level, a tap on a leaf
 * adds it to the desktop and a long press drags it there. Back closes one level at a time.
 */
public class CuiPresenter implements CuiGridItemView.CuiGridItemEventListener,
        HeaderView.CuiHeaderViewEventListener, DragSource {

    /**
     * Transfer action telling the drop target to create the item from the dragged template.
     */
    private static final int ACTION_CREATE = 16;

    private final Context mContext;
    private final Scene mScene;
    private final CuiCallbackHandler mCallbackHandler;
    private final ResourceHandler mResourceHandler;
    private final PackageHandler mPackageHandler;
    private final TransferHandler mTransferHandler;
    private final Component mCuiLayer;
    private final KeyboardFocusManager mKeyboardFocusManager;
    private final ShortcutManager mShortcutManager;
    /**
     * Passed to the shortcut and widget managers together with the callbacks of addToDesktop.
     */
    private final Handler mMainThreadHandler;
    private final UserSettings mUserSettings;
    private final IntentHandler mIntentHandler;
    private final DesktopPreferences mDesktopPreferences;
    /**
     * Set on every item template createItem returns.
     */
    private final String mPageViewName;
    /**
     * Open menus, last element on top; only the top entry's view is attached to mCuiLayer.
     */
    private final ArrayList<CuiMenu> mMenus = new ArrayList<CuiMenu>();
    /**
     * Told only when a long press has actually started a transfer.
     */
    private final ArrayList<CuiPresenterListener> mListeners = new ArrayList<CuiPresenterListener>();
    /**
     * Starts as portrait until updateOrientation says otherwise; it decides the layout of views
     * created afterwards.
     */
    private boolean mIsPortrait = true;

    /**
     * Only stores its collaborators; nothing is shown or loaded until enterCustomizationMode.
     */
    public CuiPresenter(Context context, Scene scene, CuiCallbackHandler callbackHandler,
            ResourceHandler resourceHandler, PackageHandler packageHandler,
            TransferHandler transferHandler, Component cuiLayer,
            KeyboardFocusManager keyboardFocusManager, ShortcutManager shortcutManager,
            Handler mainThreadHandler, UserSettings userSettings, IntentHandler intentHandler,
            DesktopPreferences desktopPreferences, String pageViewName) {
        mContext = context;
        mScene = scene;
        mCallbackHandler = callbackHandler;
        mResourceHandler = resourceHandler;
        mPackageHandler = packageHandler;
        mTransferHandler = transferHandler;
        mCuiLayer = cuiLayer;
        mKeyboardFocusManager = keyboardFocusManager;
        mShortcutManager = shortcutManager;
        mMainThreadHandler = mainThreadHandler;
        mUserSettings = userSettings;
        mIntentHandler = intentHandler;
        mDesktopPreferences = desktopPreferences;
        mPageViewName = pageViewName;
    }

    public void addListener(CuiPresenterListener listener) {
        mListeners.add(listener);
    }

    public void removeAllListener() {
        mListeners.clear();
    }

    /**
     * Any open menus are closed first.
     */
    public void enterCustomizationMode(CuiGridType gridType) {
        // Destroys the view and model of every open level, so each entry starts from a fresh
        // stack.
        exitCustomizationMode();
        // Any grid type can be the bottom of the stack; if it is not the main menu, Back still
        // returns true at once, because one menu means size below 2.
        openMenu(createModel(gridType));
        show();
    }

    /**
     * Pops until empty but leaves the layer's visibility alone; hide is separate.
     */
    public void exitCustomizationMode() {
        while (!mMenus.isEmpty()) {
            destroyTopMenu();
        }
    }

    public void show() {
        mCuiLayer.setVisible(true);
    }

    public void hide() {
        mCuiLayer.setVisible(false);
    }

    /**
     * Returns true when the main menu is open, so the caller leaves customization. A sub menu is
     * closed and the one below it comes back with its keyboard focus.
     */
    public boolean onBackButtonPressed() {
        // Also true when no menu is open at all.
        if (mMenus.size() < 2) {
            return true;
        }
        destroyTopMenu();
        final CuiMenu menu = getTopMenu();
        // Re-adds the view that openMenu detached but kept.
        attach(menu);
        if (menu.mFocusedItem != null) {
            mKeyboardFocusManager.focus(menu.mFocusedItem);
        }
        // The callback handler hears the type of the now-top menu, as it does in openMenu.
        mCallbackHandler.onMenuChanged(menu.model.getType());
        return false;
    }

    public void updateOrientation(boolean isPortrait) {
        mIsPortrait = isPortrait;
    }

    /**
     * The grid views depend on the orientation, so every open menu gets a new view over its
     * loaded model.
     */
    public void updateConfiguration(boolean cuiMenuOpen) {
        // Resized first, because createView reads the layer's width and height.
        mCuiLayer.setSizeTo(mScene);
        // When false, only the layer is resized.
        if (cuiMenuOpen) {
            for (int i = 0; i < mMenus.size(); i++) {
                final CuiMenu menu = mMenus.get(i);
                mCuiLayer.removeChild(menu.view);
                menu.view.onDestroy();
                // The loaded model is reused with a new view and is not reloaded; only the model
                // of an opened level gets load.
                mMenus.set(i, new CuiMenu(createView(menu.model), menu.model));
            }
            // Expects at least one open menu, because getTopMenu fails on an empty stack.
            attach(getTopMenu());
        }
    }

    public void onDestroy() {
        exitCustomizationMode();
    }

    @Override
    public void onGridItemClicked(CuiGridItem gridItem) {
        switch (gridItem.getGridItemType()) {
            case ITEM_MAIN_MENU_WIDGETS_AND_APPS:
                openMenu(createModel(CuiGridType.GRID_WIDGETS));
                break;
            case ITEM_MAIN_MENU_WALLPAPERS:
                openMenu(createModel(CuiGridType.GRID_WALLPAPERS));
                break;
            case ITEM_WIDGETS_MORE_APP_GROUP:
                openMenu(createModel(CuiGridType.GRID_APPS));
                break;
            case ITEM_WIDGETS_MORE_SHORTCUT_GROUP:
                openMenu(createModel(CuiGridType.GRID_SHORTCUTS));
                break;
            case ITEM_WIDGETS_GROUP:
                // A second level is built directly from the tapped group and does not go through
                // createModel.
                openMenu(new CuiGridWidgetSecondLevelModel(mContext,
                        (CuiGridWidgetGroupItem) gridItem.getItem()));
                break;
            case ITEM_MAIN_MENU_THEMES:
                // Launching an activity leaves the menu stack as it is.
                mIntentHandler.launchActivity(new Intent(mContext, IconPacksActivity.class));
                break;
            case ITEM_MAIN_MENU_SETTINGS:
                mIntentHandler.launchActivity(new Intent(mContext, HomeSettingsActivity.class));
                break;
            case ITEM_WALLPAPERS_MORE_PICKER:
                WallpaperProvider.startWallpaperPicker((CuiGridWallpaperItem) gridItem, mContext);
                break;
            case ITEM_WALLPAPER_LEAF:
                new WallpaperProvider.SetWallpaperTask(mContext)
                        .execute(((CuiGridWallpaperItem) gridItem).getImagePath());
                break;
            default:
                // Non-leaf types make createItem return null, and addToDesktop then matches no
                // branch and does nothing.
                addToDesktop(createItem(gridItem), gridItem.getColSpan(), gridItem.getRowSpan());
                break;
        }
    }

    /**
     * Only apps, shortcuts and widgets can be dragged. The drop target creates the real item from
     * the template, as a tap does.
     */
    @Override
    public void onGridItemLongPressed(CuiGridItemView view, float x, float y) {
        final CuiGridItem gridItem = view.getCuiGridItem();
        final Item item = createItem(gridItem);
        // Non-leaf tiles give no template, so they cannot be dragged; a long press is also ignored
        // while another transfer runs.
        if (item != null && !mTransferHandler.isInTransfer()) {
            // The CUI layer's own touch handling is cancelled before the transfer takes over the
            // pointer.
            mScene.cancelTouch(mCuiLayer);
            // The transferable gets the row span before the column span, while a tap passes the
            // column span first to addToDesktop.
            mTransferHandler.startTransfer(this, ACTION_CREATE, new CuiTransferable(view, item,
                    view.getIcon().getBitmap(), true, gridItem.getRowSpan(),
                    gridItem.getColSpan(), gridItem, mCallbackHandler.getZTransferCoordinate()),
                    x, y);
            for (CuiPresenterListener listener : mListeners) {
                listener.onLongPressItem();
            }
        }
    }

    @Override
    public void onHeaderClicked() {
        mCallbackHandler.onGridHeaderClicked();
    }

    // The desktop shows the menu again when the transfer ends, so nothing is left to undo here.
    @Override
    public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
    }

    @Override
    public void onTransferCanceled(Transferable transferable) {
    }

    /**
     * GRID_MAIN_MENU and any type without a case fall to the default. No model is loaded here;
     * openMenu loads it after attaching its view.
     */
    private CuiGridModel createModel(CuiGridType gridType) {
        switch (gridType) {
            case GRID_WIDGETS:
                return new CuiGridWidgetFirstLevelModel(mContext, mDesktopPreferences);
            case GRID_APPS:
                return new CuiGridAppModel(mContext, mResourceHandler, mPackageHandler,
                        mUserSettings);
            case GRID_SHORTCUTS:
                return new CuiGridShortcutModel(mContext, mUserSettings);
            case GRID_WALLPAPERS:
                return new CuiGridWallpaperModel(mContext);
            default:
                return new CuiGridMainMenuModel(mContext);
        }
    }

    /**
     * The menu below keeps its view and remembers its keyboard focus for when Back returns to it.
     */
    private void openMenu(CuiGridModel model) {
        if (!mMenus.isEmpty()) {
            final CuiMenu current = getTopMenu();
            // Focus is saved before the view leaves the layer; the first menu has nothing below it
            // to save.
            current.mFocusedItem = mKeyboardFocusManager.getFocused();
            mCuiLayer.removeChild(current.view);
        }
        final CuiMenu menu = new CuiMenu(createView(model), model);
        mMenus.add(menu);
        // The view, with its adapter already set, is attached before load, so the loaded content
        // goes to a placed view.
        attach(menu);
        model.load();
        mCallbackHandler.onMenuChanged(model.getType());
    }

    private void destroyTopMenu() {
        // Only pops and destroys; the caller decides whether the next menu is re-attached.
        final CuiMenu menu = mMenus.remove(mMenus.size() - 1);
        mCuiLayer.removeChild(menu.view);
        menu.view.onDestroy();
        menu.model.onDestroy();
    }

    private CuiMenu getTopMenu() {
        // Fails on an empty stack, so callers check or know that a menu is open.
        return mMenus.get(mMenus.size() - 1);
    }

    /**
     * Horizontal menus run along the bottom edge and vertical ones along the right edge; both
     * reach under the system bar on their side.
     */
    private boolean isHorizontal() {
        // Horizontal in portrait, and in landscape when the portrait layout is used there.
        return mIsPortrait || LayoutUtils.usePortraitLayoutInLandscapeOrientation(mScene);
    }

    private CuiGridView createView(CuiGridModel model) {
        final boolean horizontal = isHorizontal();
        final boolean mainMenu = model.getType() == CuiGridType.GRID_MAIN_MENU;
        // The grid lays out a header only in vertical mode, and the main menu has no level above.
        final CuiGridView view = new CuiGridView(mScene, mIsPortrait,
                LayoutUtils.usePortraitLayoutInLandscapeOrientation(mScene), !mainMenu, true,
                horizontal || mainMenu ? null : createHeader(model));
        // A horizontal view spans the layer width and is rows times cell height plus the bottom
        // offset tall; for example, 2 rows of 100 with a 48 offset gives 248. A vertical view is
        // sized the same way across columns and spans the layer height.
        if (horizontal) {
            view.setSize(mCuiLayer.getWidth(), model.getNumberOfRows() * model.getCellHeight()
                    + DisplayData.getBottomOffset());
        } else {
            view.setSize(model.getNumberOfColumns() * model.getCellWidth()
                    + DisplayData.getRightOffset(), mCuiLayer.getHeight());
        }
        // Set after sizing, because the grid places its items when the content arrives.
        view.setAdapter(new CuiGridAdapter(mScene, model, this));
        return view;
    }

    private void attach(CuiMenu menu) {
        // Anchors the bottom centre of the view to the bottom centre of the layer, or the right
        // centre to the right centre.
        mCuiLayer.addChild(menu.view);
        if (isHorizontal()) {
            Layouter.place(menu.view, 0.5f, 1f, mCuiLayer, 0.5f, 1f);
        } else {
            Layouter.place(menu.view, 1f, 0.5f, mCuiLayer, 1f, 0.5f);
        }
    }

    /**
     * The header shows the icon of the main menu tile the level belongs to, and the level name.
     */
    private HeaderView createHeader(CuiGridModel model) {
        final ResourceManager rm = HomeApplication.getResourceManager(mContext);
        final CuiGridType type = model.getType();
        final String label;
        // The second-level check comes before the type checks, so a widget group always shows its
        // own label.
        if (model instanceof CuiGridWidgetSecondLevelModel) {
            label = ((CuiGridWidgetSecondLevelModel) model).getWidgetGroupLabel();
        } else if (type == CuiGridType.GRID_APPS) {
            label = mContext.getString(R.string.ui_more_app_widgets);
        } else if (type == CuiGridType.GRID_SHORTCUTS) {
            label = mContext.getString(R.string.ui_more_shortcut_widgets);
        } else if (type == CuiGridType.GRID_WALLPAPERS) {
            label = mContext.getString(R.string.cui_main_menu_wallpapers);
        } else {
            // Any other level, including the first widget level, is labelled as widgets and apps.
            label = mContext.getString(R.string.cui_main_menu_widgets_and_apps);
        }
        // Only the wallpaper level gets the wallpaper icon; every other level shows the
        // widgets-and-apps icon.
        final Bitmap levelIcon = rm.getBitmap(type == CuiGridType.GRID_WALLPAPERS
                ? R.drawable.cui_main_menu_wallpapers : R.drawable.cui_main_menu_widgets_apps);
        return new HeaderView(mScene, this, levelIcon, rm.getBitmap(R.drawable.cui_header_back),
                label);
    }

    /**
     * Returns the template of the desktop item a leaf stands for, or null for any other item.
     * Widgets are not bound yet and shortcuts still have to ask their app.
     */
    private Item createItem(CuiGridItem gridItem) {
        Item item = null;
        switch (gridItem.getGridItemType()) {
            case ITEM_APP_LEAF:
                item = new ActivityItem((ActivityItem) gridItem.getItem());
                break;
            case ITEM_SHORTCUT_LEAF:
                // The template carries the standard ACTION_CREATE_SHORTCUT intent aimed at the
                // activity the resolve info names; the shortcut itself comes from running it.
                final ActivityInfo info = gridItem.getResolveInfo().activityInfo;
                item = new ShortcutItem(info.packageName, gridItem.getResource().getLabel(),
                        new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(info.packageName,
                                info.name));
                break;
            case ITEM_WIDGET_LEAF:
                final CuiGridWidgetLeafItem leaf = (CuiGridWidgetLeafItem) gridItem.getItem();
                // Widget type 2 is an advanced widget; its id is given when it is loaded.
                item = leaf.getWidgetType() == 2
                        ? new AdvWidgetItem(leaf.getPackageName(), leaf.getClassName(), null)
                        : new WidgetItem(0, leaf.getPackageName(), leaf.getClassName(),
                                leaf.getUser());
                break;
            default:
                break;
        }
        // Only non-null templates are stamped with the page view name.
        if (item != null) {
            item.setPageViewName(mPageViewName);
        }
        return item;
    }

    /**
     * Apps are added at once. Shortcuts first run their app's create-shortcut activity, and
     * widgets are bound or loaded first; a widget that finds no room is released again.
     */
    private void addToDesktop(Item item, final int spanX, final int spanY) {
        if (item instanceof ActivityItem) {
            // Apps go straight to the callback handler with the column and row spans.
            mCallbackHandler.onItemClicked(item, spanX, spanY);
        } else if (item instanceof ShortcutItem) {
            mShortcutManager.launchShortcutIntent(item.getIntent(),
                    new ShortcutManager.OnShortcutCreatedListener() {
                        @Override
                        public void onShortcutCreated(ShortcutItem shortcut) {
                            // A null result or a failure adds nothing and shows no message.
                            if (shortcut != null) {
                                mCallbackHandler.onItemClicked(shortcut, spanX, spanY);
                            }
                        }

                        @Override
                        public void onShortcutFailed() {
                        }
                    }, mMainThreadHandler);
        } else if (item instanceof AdvWidgetItem) {
            final HomeAdvWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
            // An id is generated before loading, and the loaded widget's own id is used for the
            // desktop item.
            manager.loadWidgetAsync(item.getPackageName(), ((AdvWidgetItem) item).getClassName(),
                    manager.generateId(), new HomeAdvWidgetManager.OnLoadListener() {
                        @Override
                        public void onAdvWidgetLoaded(HomeAdvWidget widget) {
                            // The four-argument onItemClicked reports whether the item was placed;
                            // if it was not, the widget is removed so it is not left loaded.
                            if (!mCallbackHandler.onItemClicked(new AdvWidgetItem(
                                    widget.getPackageName(), widget.getClassName(),
                                    widget.getId()), spanX, spanY, true)) {
                                manager.removeWidget(widget.getId());
                            }
                        }

                        @Override
                        public void onAdvWidgetLoadingFailed(String packageName,
                                String className, UUID uuid) {
                            // Only this failure path shows a message; the silent variant does
                            // nothing.
                            Toast.makeText(mContext, R.string.error_adv_widget_load_failed,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdvWidgetLoadingFailedSilent(String packageName,
                                String className, UUID uuid) {
                        }
                    }, mMainThreadHandler);
        } else if (item instanceof WidgetItem) {
            final HomeAppWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            final String packageName = item.getPackageName();
            final String className = ((WidgetItem) item).getClassName();
            final UserHandle user = item.getUser();
            // The package, class and user are captured up front, so the callback builds the
            // desktop item with the newly registered id.
            manager.registerAppWidgetAsync(packageName, className, user,
                    new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
                        @Override
                        public void onAppWidgetRegistered(ComponentName componentName,
                                int appWidgetId) {
                            if (!mCallbackHandler.onItemClicked(new WidgetItem(appWidgetId,
                                    packageName, className, user), spanX, spanY, true)) {
                                // A widget id that could not be placed is released again.
                                manager.removeAppWidget(appWidgetId);
                            }
                        }

                        @Override
                        public void onAppWidgetRegistrationFailed(boolean userCanceled) {
                            // No message is shown when the user cancelled the binding.
                            if (!userCanceled) {
                                Toast.makeText(mContext, R.string.widget_load_error_title,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, mMainThreadHandler);
        }
    }
}

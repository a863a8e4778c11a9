/*
 * Opens one folder at a time as an overlay on the scene and tears it down again. The constructor
 * wires one model, presenter, adapter, background and folder view, and these are reused for every
 * folder. open loads the folder item into the model and adapter, hangs the background under the
 * open folder layer with the folder view inside it, and hands control to the presenter. The
 * teardown runs in the presenter listener's onClose, which also passes presenter events on to the
 * registered OpenFolderListeners. mIsOpen guards both paths, and after onDestroy most fields are
 * null.
 */
package com.midevo.home.folder;

import android.content.res.Resources;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.home.DialogHandler;
import com.midevo.home.ItemViewOptionChecker;
import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.presenter.view.FolderItemView;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.transfer.TransferHandler;

import java.util.ArrayList;
import java.util.List;

public class FolderOpener {

    /**
     * Callbacks passed from the presenter to outside code; each presenter event maps to one method
     * here.
     */
    public interface OpenFolderListener {
        public void onFolderClosed(boolean draggingItem);
        public void onUninstall(Item deleteItem);
        public void onCannotUninstall(Item deleteItem);
        public void onFolderDeletePressed();
        public void onFolderItemLongPressed(Item longPressedItem);
        public void onFolderItemDropped(Item itemDropped, boolean itemMoved);
    }

    /**
     * True from the end of a successful open until onClose runs; open, close, onBackButtonPressed
     * and onDestroy all check it.
     */
    private boolean mIsOpen = false;
    private OpenFolderModel mModel;
    private OpenFolderPresenter mPresenter;
    private OpenFolderAdapter mAdapter;
    private OpenFolderBackgroundView mBgView;
    private OpenFolderView mView;
    private final Scene mScene;
    /**
     * The folder icon view passed to open; cleared again when the folder closes.
     */
    private FolderItemView mFolderItemView;
    private final List<OpenFolderListener> mListeners;
    private final OpenFolderPresenter.OpenFolderPresenterListener mListener;
    private final PackageHandler mPackageHandler;

    public FolderOpener(final Scene scene, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager, ResourceHandler resourceHandler,
            StatisticsManager statisticsManager, DialogHandler dialogHandler,
            TransferHandler transferHandler,
            KeyboardFocusManager keyboardFocusManager, Resources res, ItemCreator itemCreator,
            UserSettings userSettings) {
        mScene = scene;
        mPackageHandler = packageHandler;
        mListeners = new ArrayList<OpenFolderListener>();
        mModel = new OpenFolderModel(storage, mPackageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        mPresenter = new OpenFolderPresenter(mScene, mModel, statisticsManager, dialogHandler,
                transferHandler);
        mAdapter = new OpenFolderAdapter(mScene, mModel, mPresenter, res, userSettings);
        mPresenter.setAdapter(mAdapter);
        // A click anywhere on the full-scene background outside the folder view closes the folder
        // with animation.
        mBgView = new OpenFolderBackgroundView(mScene) {
            @Override
            public void onClick(float x, float y) {
                super.onClick(x, y);
                FolderOpener.this.close(true);
            }
        };
        mView = new OpenFolderView(mScene, keyboardFocusManager);
        mPresenter.setView(mView);
        // Kept in a field so onDestroy can unregister the same instance.
        mListener = new OpenFolderPresenter.OpenFolderPresenterListener() {
            @Override
            public void onClose(boolean isDraggingItem) {
                // Ignores a second onClose after the folder is already closed, so listeners are
                // not told twice.
                if (mIsOpen) {
                    // Listeners are notified first, while the views are still attached and mIsOpen
                    // is still true.
                    notifyOnClosed(isDraggingItem);

                    mView.removeFromScene();
                    mBgView.removeFromScene();
                    // Drops any uninstall-mode checker, so the next folder opened in a normal mode
                    // shows no delete badges.
                    mAdapter.setItemViewOptionChecker(null);
                    mModel.unload();
                    mFolderItemView = null;
                    mIsOpen = false;
                    mScene.invalidate();
                }
            }

            @Override
            public void onDelete() {
                notifyOnDeletePressed();
            }

            @Override
            public void onUninstall(Item deleteItem) {
                notifyOnUninstall(deleteItem);
            }

            @Override
            public void onCannotUninstall(Item deleteItem) {
                notifyOnCannotUninstall(deleteItem);
            }

            @Override
            public void onFolderItemLongPressed(Item longPressedItem) {
                notifyOnLongPressed(longPressedItem);
            }

            @Override
            public void onFolderItemDropped(Item itemDropped, boolean itemMoved) {
                notifyOnFolderItemDropped(itemDropped, itemMoved);
            }
        };
        mPresenter.addOpenFolderPresenterListener(mListener);
    }

    public void open(FolderItemView view, int folderMode, float zLocation) {
        // Opening is ignored when a folder is already open, the view is null, or the presenter
        // reports a transfer in progress.
        if (mIsOpen || view == null || mPresenter.isInTransfer()) {
            return;
        }
        mFolderItemView = view;
        // The view's item must be a FolderItem; any other type fails here with ClassCastException
        // before any state has changed.
        mModel.load((FolderItem) view.getItem());
        mAdapter.initialize(mModel.getItems());
        // The background is attached under the open folder layer and sized to the whole scene. The
        // folder view is added as its child, so removing the background removes both.
        Component desktop = mScene.findById(R.id.open_folder_layer);
        desktop.addChild(mBgView);
        mBgView.setSizeTo(mScene);
        mBgView.addChild(mView);
        mView.setZ(zLocation);
        // Uninstall mode flag
        if ((folderMode & 2) == 2) {
            // Bit value 2 selects uninstall mode; for example the apptray uninstall mode 22 has
            // that bit set, so its items get an option checker before the view receives the
            // adapter.
            ItemViewOptionChecker optionsChecker = new ItemViewOptionChecker(mPackageHandler);
            mAdapter.setItemViewOptionChecker(optionsChecker);
        }
        mView.setAdapter(mAdapter);
        mPresenter.open(mFolderItemView, folderMode);
        mIsOpen = true;
    }

    /**
     * Bit value 2 installs a fresh option checker; otherwise bit value 1 removes it. With the
     * apptray normal mode 5, 5 & 2 is 0 and 5 & 1 is 1, so the checker is removed and the items
     * redraw. A mode with neither bit set only reaches the presenter.
     */
    public void setMode(int folderMode) {
        mPresenter.setMode(folderMode);
        if ((folderMode & 2) == 2) {
            ItemViewOptionChecker optionsChecker = new ItemViewOptionChecker(mPackageHandler);
            mAdapter.setItemViewOptionChecker(optionsChecker);

            mAdapter.notifyContentChanged();
        } else {
            if ((folderMode & 1) == 1) {
                mAdapter.setItemViewOptionChecker(null);

                mAdapter.notifyContentChanged();
            }
        }
    }

    public boolean isInUninstallmode() {
        return mPresenter.isInUninstallMode();
    }

    public void openAndLocate(FolderItemView view, int mode, Item item, float zLocation) {
        // locateItem is still called when open returned early, for example because a folder was
        // already open.
        open(view, mode, zLocation);
        mPresenter.locateItem(item);
    }

    /**
     * Only asks the presenter to close; mIsOpen and the views are reset in the onClose callback,
     * not here.
     */
    public void close(boolean animated) {
        if (mIsOpen) {
            mPresenter.close(animated);
        }
    }

    /**
     * Null is ignored; a listener added twice is stored twice and notified twice.
     */
    public void addOpenFolderListener(OpenFolderListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeOpenFolderListener(OpenFolderListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void onResume() {
        mPresenter.onResume();
    }

    /**
     * Closes without animation, then unregisters and destroys the presenter, view, adapter and
     * model in turn. Because the fields are nulled, a later open or setMode call would fail with
     * NullPointerException.
     */
    public void onDestroy() {
        if (mIsOpen) {
            close(false);
        }
        mListeners.clear();
        mPresenter.removeOpenFolderPresenterListener(mListener);
        mPresenter.onDestroy();
        mPresenter = null;
        mView.close(false);
        mView = null;
        mBgView = null;
        mAdapter.onDestroy();
        mAdapter = null;
        mModel.onDestroy();
        mModel = null;
    }

    /**
     * Returns true when a folder was open and a close was requested, telling the caller the back
     * press was used.
     */
    public boolean onBackButtonPressed() {
        boolean hasUsedBack = mIsOpen;
        if (mIsOpen) {
            close(true);
        }
        return hasUsedBack;
    }

    public boolean hasFolderOpen() {
        return mIsOpen;
    }

    public OpenFolderView getOpenFolderView() {
        return mView;
    }

    private void notifyOnClosed(boolean isDraggingItem) {
        // Iterates a copy, so a listener may remove itself from mListeners inside onFolderClosed
        // without a ConcurrentModificationException.
        List<OpenFolderListener> listeners = new ArrayList<OpenFolderListener>(mListeners);
        for (OpenFolderListener listener : listeners) {
            listener.onFolderClosed(isDraggingItem);
        }
    }

    private void notifyOnDeletePressed() {
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderDeletePressed();
        }
    }

    private void notifyOnUninstall(Item deleteItem) {
        for (OpenFolderListener listener : mListeners) {
            listener.onUninstall(deleteItem);
        }
    }

    private void notifyOnCannotUninstall(Item deleteItem) {
        for (OpenFolderListener listener : mListeners) {
            listener.onCannotUninstall(deleteItem);
        }
    }

    private void notifyOnLongPressed(Item longPressedItem) {
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderItemLongPressed(longPressedItem);
        }
    }

    private void notifyOnFolderItemDropped(Item itemDropped, boolean itemMoved) {
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderItemDropped(itemDropped, itemMoved);
        }
    }

    public FolderItem getFolderItem() {
        // Null after onDestroy; otherwise whatever the model reports as the closed folder item.
        return mModel != null ? mModel.getClosedFolderItem() : null;
    }

    public void refreshViewContent() {
        // Does nothing once onDestroy has cleared mView.
        if (mView != null) {
            mView.reloadViewContent();
        }
    }

    /**
     * Maps a page view id to the uninstall folder mode: the four desktop and stage ids give 2, and
     * apptray gives 22. Any other id throws IllegalArgumentException, and a null id throws
     * NullPointerException from the String switch.
     */
    public static int getOpenFolderUninstallMode(String id) {
        int mode;
        switch (id) {
            case "desktop_automatic":
            case "desktop":
            case "stage_dynamic":
            case "stage":
                mode = 2;
                break;
            case "apptray":
                mode = 22;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return mode;
    }

    /**
     * Same id mapping for the normal mode: 1 for the desktop and stage ids, 5 for apptray; unknown
     * ids throw as above.
     */
    public static int getOpenFolderNormalMode(String id) {
        int mode;
        switch (id) {
            case "desktop_automatic":
            case "desktop":
            case "stage_dynamic":
            case "stage":
                mode = 1;
                break;
            case "apptray":
                mode = 5;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return mode;
    }
}

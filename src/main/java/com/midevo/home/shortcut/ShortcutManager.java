/*
 * Turns install-shortcut intents into ShortcutItems, stores them on the desktop, and runs
 * shortcut-creation activities whose results go back to a caller. onReceive reads the extras, and
 * getItemFromIntent builds an item whose bitmap icon is scaled to the app-icon width. addShortCut
 * writes that item into a desktop grid on the page chosen by the home mode, then notifies
 * registered listeners. launchShortcutIntent registers an ActivityResultHandler under a new
 * request code before starting the activity. That handler parses the returned extras the same way,
 * but hands the item to the caller's listener instead of storing it. setIntentHandler must be
 * called before any launch.
 */
package com.midevo.home.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import com.sonyericssonm.home.R;
import com.midevo.grid.Grid;
import com.midevo.home.IntentHandler;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.desktop.DesktopModel;
import com.midevo.home.desktop.DesktopPresenter;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.util.ObserverList;

public class ShortcutManager {

    private final Context mContext;
    private final ResourceManager mResourceManager;
    private final Storage mStorage;
    private final ObserverList<OnShortcutEventListener> mListeners =
            new ObserverList<OnShortcutEventListener>();
    /**
     * This main-looper handler is passed to DesktopModel.writeShortcutToStorage for its own use.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * It stays null until setIntentHandler is called; a launch without it only logs an error, and
     * the caller's listener is never called.
     */
    private IntentHandler mIntentHandler;

    public interface OnShortcutEventListener {
        void onShortcutAdded(ShortcutItem item);
    }

    public interface OnShortcutCreatedListener {
        void onShortcutFailed();
        void onShortcutCreated(ShortcutItem item);
    }

    public ShortcutManager(Context context, ResourceManager resourceManager, Storage storage) {
        mContext = context;
        mResourceManager = resourceManager;
        mStorage = storage;
    }

    public void addOnShortcutEventListener(OnShortcutEventListener listener, Handler handler) {
        mListeners.registerObserver(listener, handler);
    }

    public void removeOnShortcutEventListener(OnShortcutEventListener listener) {
        mListeners.unregisterObserver(listener);
    }

    /**
     * Handles all ShortcutService INSTALL_SHORTCUT events.
     */
    public synchronized boolean onReceive(Intent intent) {
        // The method is synchronized, so install intents reaching the same manager from several
        // threads are processed one at a time.
        boolean processed = false;

        String action = intent != null ? intent.getAction() : null;
        Bundle extras = intent != null ? intent.getExtras() : null;

        // The result is false for a null intent, missing extras, any other action, or extras
        // without EXTRA_SHORTCUT_INTENT.
        if (action != null && extras != null && "ShortcutService.INSTALL_SHORTCUT".equals(action)) {
            ShortcutItem item = getItemFromIntent(extras);
            if (item != null) {
                boolean duplicateAllowed = getDuplicateFlagFromIntent(extras);
                processed = addShortCut(item, duplicateAllowed);
            }
        }
        return processed;
    }

    public void setIntentHandler(IntentHandler intentHandler) {
        mIntentHandler = intentHandler;
    }

    /**
     * Launches the given shortcut intent. Listener will be called when it's returned.
     */
    public void launchShortcutIntent(Intent intent, OnShortcutCreatedListener listener,
            Handler handler) {
        if (mIntentHandler != null) {
            // The listener is registered under the request code before the launch, so it is
            // already in place when the result comes back.
            int requestCode = mIntentHandler.generateUniqueRequestCode();
            mIntentHandler.addActivityResultListener(requestCode, new ActivityResultHandler(
                    listener, handler));
            mIntentHandler.launchActivityForResult(intent, requestCode, "");
        } else {
            Log.e("ShortcutManager", "Launching shortcut intent failed");
        }
    }

    private boolean addShortCut(final ShortcutItem item, boolean duplicate) {
        // The grid is built again from the resource manager on every call.
        Grid grid = DesktopPresenter.createDesktopGrid(mResourceManager);
        String addTo = getDesktopPageViewNameForHomeMode();
        boolean result = DesktopModel.writeShortcutToStorage(item, duplicate, mStorage, mContext,
                grid, mMainThreadHandler, addTo);
        // Listeners hear of a shortcut only when the storage write reports success.
        if (result) {
            notifyShortcutAdded(item);
        }
        return result;
    }

    public Bitmap createShortcutIcon(Bitmap bitmap) {
        int w = mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_width);
        // The icon is square, with its height taken from the app-icon width dimension.
        int h = w;
        return IconUtilities.createIconBitmap(bitmap, mContext, w, h, 1, true);
    }

    private ShortcutItem getItemFromIntent(Bundle extras) {
        Intent intent = (Intent) extras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        ShortcutItem item = null;
        // Without EXTRA_SHORTCUT_INTENT, null is returned and the caller treats the shortcut as
        // rejected.
        if (intent != null) {
            Intent.ShortcutIconResource iconResource = getIconResourceFromIntent(extras);
            // The resource icon and the bitmap icon are read independently, so an item may have
            // either one, both, or neither.
            String packageNameFromResource = iconResource != null ? iconResource.packageName : null;
            String iconResourceName = iconResource != null ? iconResource.resourceName : null;
            Bitmap iconBitmap = getIconFromIntent(extras);
            Bitmap iconForShortcut = null;
            if (iconBitmap != null) {
                iconForShortcut = createShortcutIcon(iconBitmap);
            }
            // A missing name gives an empty label, never null.
            String label = extras.getString("android.intent.extra.shortcut.NAME");
            if (label == null) {
                label = "";
            }
            // The item's package comes from the icon resource, so it is null when no icon resource
            // was sent.
            item = new ShortcutItem(packageNameFromResource, label, intent);
            item.setShortcutData(iconForShortcut, packageNameFromResource, iconResourceName);
        }
        return item;
    }

    private boolean getDuplicateFlagFromIntent(Bundle extras) {
        // When the "duplicate" extra is missing, duplicates are allowed.
        return extras.getBoolean("duplicate", true);
    }

    private Bitmap getIconFromIntent(Bundle extras) {
        Bitmap iconBitmap = null;
        Parcelable intentExtraIcon = extras.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
        // A value of any other Parcelable type is ignored, as if no icon had been sent.
        if (intentExtraIcon != null && intentExtraIcon instanceof Bitmap) {
            iconBitmap = (Bitmap) intentExtraIcon;
        }
        return iconBitmap;
    }

    private Intent.ShortcutIconResource getIconResourceFromIntent(Bundle extras) {
        Intent.ShortcutIconResource iconResource = null;
        Parcelable intentExtraIconResource = extras
                .getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (intentExtraIconResource != null
                && intentExtraIconResource instanceof Intent.ShortcutIconResource) {
            iconResource = (Intent.ShortcutIconResource) intentExtraIconResource;
        }
        return iconResource;
    }

    private void notifyShortcutAdded(final ShortcutItem item) {
        ObserverList.DispatchRunnable<OnShortcutEventListener> runnable =
                new ObserverList.DispatchRunnable<OnShortcutEventListener>() {
                    @Override
                    public void run(OnShortcutEventListener listener) {
                        listener.onShortcutAdded(item);
                    }
                };
        mListeners.notifyObservers(runnable);
    }

    private void notifyShortcutFailed(Handler handler, final OnShortcutCreatedListener listener) {
        // With a null handler, the listener runs at once on the calling thread; otherwise it runs
        // on the handler's thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShortcutFailed();
                }
            });
        } else {
            listener.onShortcutFailed();
        }
    }

    private void notifyShortcutCreated(Handler handler, final OnShortcutCreatedListener listener,
            final ShortcutItem item) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShortcutCreated(item);
                }
            });
        } else {
            listener.onShortcutCreated(item);
        }
    }

    protected String getDesktopPageViewNameForHomeMode() {
        // The page name is chosen on every call, so a change of mode applies to the next shortcut.
        if (HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext)) {
            return "desktop_automatic";
        } else {
            return "desktop";
        }
    }

    private class ActivityResultHandler
            implements com.midevo.home.ActivityResultHandler.ActivityResultListener {
        private final Handler mHandler;
        private final OnShortcutCreatedListener mListener;

        private ActivityResultHandler(OnShortcutCreatedListener listener, Handler handler) {
            mListener = listener;
            mHandler = handler;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled or non-OK result, null data, missing extras, or a missing shortcut
            // intent each end in onShortcutFailed.
            if (data != null && resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    notifyShortcutFailed(mHandler, mListener);
                } else {
                    ShortcutItem item = getItemFromIntent(extras);
                    if (item != null) {
                        notifyShortcutCreated(mHandler, mListener, item);
                    } else {
                        notifyShortcutFailed(mHandler, mListener);
                    }
                }
            } else {
                notifyShortcutFailed(mHandler, mListener);
            }
        }
    }
}

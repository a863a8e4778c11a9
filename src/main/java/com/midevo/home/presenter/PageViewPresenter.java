/*
 * Routes taps on page items to app launches, folder opening, or uninstall, disable and remove
 * flows, and sends tracking events for launches and removals. A tap in normal mode either opens a
 * folder or launches the item. A tap in edit mode sends activities and shortcuts through
 * handleUninstall, which picks a dialog from the package state, while folders open in uninstall
 * mode. Every dialog button comes back through the one AppDialogListener, which then uninstalls,
 * disables or removes the app. setPageViewGroup and setFolderOpener must be called before any
 * folder is tapped, because folder opening uses both.
 */
package com.midevo.home.presenter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;

import com.midevo.flix.components.Scene;
import com.midevo.home.ActivityResultHandler;
import com.midevo.home.DialogActionResultHandler.DialogActionListener;
import com.midevo.home.DialogFactory;
import com.midevo.home.DialogHandler;
import com.midevo.home.DisableApplicationDialogFragment;
import com.midevo.home.FragmentHandler;
import com.midevo.home.HomeDialogFragment;
import com.midevo.home.IntentHandler;
import com.midevo.home.NonUninstallableAppInfoDialogFragment;
import com.midevo.home.NonUninstallableDialogFragment;
import com.midevo.home.UninstallApplicationDialogFragment;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.model.Model;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.view.FolderItemView;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.shortcut.ShortcutUtils;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageViewGroup;

/**
 * Subclasses must supply incrementTrackSessionAppStartCount and the onActivityResult callback of
 * ActivityResultListener, since this class declares the interface but does not define that method.
 */
public abstract class PageViewPresenter implements ActivityResultHandler.ActivityResultListener {

    protected final Context mContext;

    protected final Scene mScene;

    protected final FragmentHandler mFragmentHandler;

    protected final IntentHandler mIntentHandler;

    protected final PackageHandler mPackageHandler;

    protected final StatisticsManager mStatisticsManager;

    protected final UserSettings mUserSettings;

    protected FolderOpener mFolderOpener;

    private final Model mModel;

    protected PageViewGroup mPageViewGroup;

    /**
     * Remembers the view whose click launched an app, so onResume can release the pressed look it
     * kept while the launched app was in front.
     */
    private PageItemView mClickedView;

    protected FolderOpener.OpenFolderListener mOpenFolderListener;

    /**
     * Incremented for each tracked uninstall or disable, including the system-uninstaller path
     * once it returns RESULT_OK; this class never reads it back.
     */
    protected int mTrackUninstallCount = 0;

    /**
     * One listener instance serves both the handler registrations below and each dialog fragment,
     * so a live dialog and a restored dialog run the same code.
     */
    private final AppDialogListener mAppDialogListener = new AppDialogListener();

    protected PageViewPresenter(Scene scene, Model model, IntentHandler intentHandler,
            DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            PackageHandler packageHandler, StatisticsManager statisticsManager,
            UserSettings userSettings) {
        mScene = scene;
        mContext = scene.getContext();
        mModel = model;
        mIntentHandler = intentHandler;
        mFragmentHandler = fragmentHandler;
        mPackageHandler = packageHandler;
        mStatisticsManager = statisticsManager;
        mUserSettings = userSettings;
        // Only these three action codes are registered; the non-uninstallable dialogs shown later
        // get no listener, because they lead to no action.
        dialogHandler.addDialogActionListener(DialogFactory.Action.UNINSTALL_APP.getActionCode(),
                mAppDialogListener);
        dialogHandler.addDialogActionListener(DialogFactory.Action.DISABLE_APP.getActionCode(),
                mAppDialogListener);
        dialogHandler.addDialogActionListener(
                DialogFactory.Action.DELETE_UNLOADABLE_APP.getActionCode(), mAppDialogListener);
    }

    public void setPageViewGroup(PageViewGroup view) {
        mPageViewGroup = view;
    }

    public void setFolderOpener(FolderOpener opener) {
        mFolderOpener = opener;
    }

    protected void setOpenFolderListener(FolderOpener.OpenFolderListener listener) {
        mOpenFolderListener = listener;
    }

    public void onResume() {
        // A second resume finds the field null and does nothing, because the reference is cleared
        // after its pressed state is released.
        if (mClickedView != null) {
            mClickedView.setStayPressed(false);
            mClickedView = null;
        }
    }

    public void onDestroy() {
    }

    /**
     * Returns true only when a non-folder view reports a launch; opening a folder returns false.
     * Start counts and launch tracking are recorded only for real launches.
     */
    protected boolean handleItemViewClickInNormalMode(PageItemView clickedView, Item clickedItem) {
        boolean launched = false;
        if (clickedView instanceof FolderItemView) {
            int openFolderMode = FolderOpener.getOpenFolderNormalMode(getPageViewName());
            mFolderOpener.open(
                    (FolderItemView)clickedView, openFolderMode, mPageViewGroup.getLocationZ());
            // The listener comes from setOpenFolderListener, which a subclass sets; it is attached
            // again after each open.
            mFolderOpener.addOpenFolderListener(mOpenFolderListener);
        } else {
            launched = clickedView.handleClick(mContext);
            if (launched)  {
                mClickedView = clickedView;
                mStatisticsManager.incrementStartCount(clickedItem);
                trackAppLaunchedEvent(clickedItem);
            }
        }
        return launched;
    }

    /**
     * @param clickedView The PageItemView that created the event
     * @param isUninstallOptionEnabled true if the clicked application may be uninstalled,
     *            false if a dialog explaining that it cannot be uninstalled should be shown.
     */
    protected boolean handleItemViewClickInEditMode(PageItemView clickedView,
            boolean isUninstallOptionEnabled) {
        final Item clickedItem = clickedView.getItem();
        boolean handled = false;
        // Activities and shortcuts always count as handled, whichever dialog is shown. Any other
        // item type, or a FolderItem whose view is not a FolderItemView, returns false.
        if ((clickedItem instanceof ActivityItem) || (clickedItem instanceof ShortcutItem)) {
            // handle uninstall functionality on applications
            if (isUninstallOptionEnabled) {
                handleUninstall(clickedItem);
            } else {
                showCannotUninstallDialog(clickedItem);
            }
            handled = true;
        } else if ((clickedItem instanceof FolderItem) && (clickedView instanceof FolderItemView)) {
            int openFolderMode = FolderOpener.getOpenFolderUninstallMode(getPageViewName());
            mFolderOpener.open(
                    (FolderItemView)clickedView, openFolderMode, mPageViewGroup.getLocationZ());
            mFolderOpener.addOpenFolderListener(mOpenFolderListener);
            handled = true;
        }
        return handled;
    }

    /**
     * Uninstalls an application represented by an Item class.
     * 
     * @param item An ActivityItem or ShortcutItem representing the application to uninstall.
     */
    protected void handleUninstall(Item item) {
        // A shortcut is turned into its launcher activity so that the same package checks apply.
        // Any other item type leaves this null, and nothing is shown.
        ActivityItem itemToUninstall = null;
        if (item instanceof ActivityItem) {
            itemToUninstall = (ActivityItem)item;
        } else if (item instanceof ShortcutItem) {
            itemToUninstall = ShortcutUtils
                    .createLauncherActivityFromShortcut((ShortcutItem)item);
        }

        if (itemToUninstall != null) {
            // The order of the checks decides the dialog. An unloadable app gets the remove-entry
            // dialog even if it could be uninstalled, and the disable dialog appears only for apps
            // that cannot be uninstalled. If every check is false, nothing is shown.
            if (mPackageHandler.isActivityUnloadable(itemToUninstall)) {
                showUnloadableDialog(itemToUninstall);
            } else if (mPackageHandler.isActivityUninstallable(itemToUninstall)) {
                // Work-profile apps and active device-admin apps go to the system uninstaller
                // instead of the in-app dialog.
                if (mPackageHandler.isWorkActivityItem(itemToUninstall)
                        || mPackageHandler.isActivatedDeviceManagerApp(itemToUninstall)) {
                    showSystemDeleteDialog(itemToUninstall);
                } else {
                    showCustomDeleteDialog(itemToUninstall);
                }
            } else if (mPackageHandler.isActivityDisableable(itemToUninstall)) {
                showDisableDialog(itemToUninstall);
            }
        }
    }

    private void showCustomDeleteDialog(final ActivityItem item) {
        final String appLabel = createAppLabel(item);

        // The action code, package name and class name go into the fragment, and
        // onDialogButtonClicked later reads the package and class names back from the Bundle it
        // receives.
        UninstallApplicationDialogFragment dialogFragment = UninstallApplicationDialogFragment
                .newInstance(DialogFactory.Action.UNINSTALL_APP.getActionCode(), appLabel,
                        item.getPackageName(), item.getName());

        dialogFragment.setEventListener(mAppDialogListener);

        DialogFactory.showDialog(DialogFactory.Action.UNINSTALL_APP.getTag(), dialogFragment);
    }

    private void showSystemDeleteDialog(final ActivityItem item) {
        // The package URI names the app to remove. EXTRA_USER carries the item's user handle, so
        // the removal applies to the profile the item belongs to.
        Uri packageUri = Uri.parse("package:" + item.getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        uninstallIntent.putExtra(Intent.EXTRA_USER, item.getUser());
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code is new for each call, so the listener below reacts only to the result
        // of this launch. The uninstall is tracked only when that result is RESULT_OK.
        final int uninstallRequestCode = mIntentHandler.generateUniqueRequestCode();
        ActivityResultHandler.ActivityResultListener listener = new ActivityResultHandler.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if ((requestCode == uninstallRequestCode)
                        && (resultCode == Activity.RESULT_OK)) {
                    String packageName = item.getPackageName();
                    String className = item.getName();
                    UserHandle user = item.getUser();
                    trackUninstallEvent(packageName, className, user);
                }
            }
        };
        mIntentHandler.addActivityResultListener(uninstallRequestCode, listener);
        mIntentHandler.launchActivityForResult(uninstallIntent, uninstallRequestCode, "");

    }

    /**
     * Disables an application item.
     *
     * @param item - activity item which can be disabled
     */
    private void showDisableDialog(final ActivityItem item) {
        final String appLabel = createAppLabel(item);

        final DisableApplicationDialogFragment dialogFragment =
                DisableApplicationDialogFragment.newInstance(
                        DialogFactory.Action.DISABLE_APP.getActionCode(), appLabel,
                        item.getPackageName(), item.getName());
        dialogFragment.setEventListener(mAppDialogListener);

        DialogFactory.showDialog(DialogFactory.Action.DISABLE_APP.getTag(), dialogFragment);
    }

    /**
     * Shows a dialog for uninstalling an unloadable (and thus un-launchable) application.
     */
    private void showUnloadableDialog(ActivityItem item) {
        final String appLabel = createAppLabel(item);
        // The user handle is passed instead of a class name, because confirming this dialog
        // removes the package entry for that user rather than uninstalling anything.
        UserHandle user = item.getUser();

        DeleteUnloadableAppDialogFragment dialogFragment = DeleteUnloadableAppDialogFragment
                .newInstance(DialogFactory.Action.DELETE_UNLOADABLE_APP.getActionCode(), appLabel,
                        item.getPackageName(), user);

        dialogFragment.setEventListener(mAppDialogListener);

        DialogFactory.showDialog(DialogFactory.Action.DELETE_UNLOADABLE_APP.getTag(), dialogFragment);
    }

    /**
     * Shows a dialog with information about the non-uninstallable item this was called with.
     */
    protected void showCannotUninstallDialog(Item item) {
        final String appLabel = createAppLabel(item);
        String className = null;
        String packageName = null;

        if (item instanceof ActivityItem) {
            className = ((ActivityItem)item).getName();
            packageName = item.getPackageName();
        } else if (item instanceof ShortcutItem) {
            className = ((ShortcutItem)item).getClassName();
            packageName = item.getPackageName();
        }

        // Activities and shortcuts get the app-info variant, with both names. Any other item type,
        // or a missing name, falls back to the dialog that shows only the label.
        if ((className != null) && (packageName != null)) {
            NonUninstallableAppInfoDialogFragment dialogFragment = NonUninstallableAppInfoDialogFragment
                    .newInstance(DialogFactory.Action.NON_UNINSTALLABLE_APPINFO.getActionCode(),
                            appLabel, packageName, className);
            DialogFactory.showDialog(DialogFactory.Action.NON_UNINSTALLABLE_APPINFO.getTag(),
                    dialogFragment);
        } else {
            NonUninstallableDialogFragment dialogFragment = NonUninstallableDialogFragment
                    .newInstance(DialogFactory.Action.NON_UNINSTALLABLE.getActionCode(), appLabel);
            DialogFactory.showDialog(DialogFactory.Action.NON_UNINSTALLABLE.getTag(), dialogFragment);
        }
    }

    private String createAppLabel(Item item) {
        ResourceItem resourceItem = mModel.getResource(item);
        // Uses the model's label when a resource exists; otherwise the raw package name is shown,
        // for example when the app's resources could not be loaded.
        String appLabel = resourceItem != null ? resourceItem.getLabel() : item.getPackageName();
        return appLabel;
    }

    private void trackUninstallEvent(String packageName, String className, UserHandle user) {
        // The event label is "package/class", and its value is how many times that component was
        // started for the given user, taken from the statistics manager.
        mTrackUninstallCount++;
        TrackingUtil.sendEvent(
                getTrackingCategory(),
                "AppUninstalled",
                packageName + "/" + className,
                mStatisticsManager.getStartCount(packageName, className, user));
    }

    public PageViewGroup getPageViewGroup() {
        return mPageViewGroup;
    }

    protected String getPageViewName() {
        return mModel.getPageViewName();
    }

    public String getTrackingCategory() {
        return TrackingUtil.getTrackingCategory(getPageViewName());
    }

    /** The tracking on application start-up is optimized to first event on session and then
     * summed every 20'th event.
     */
    private void trackAppLaunchedEvent(Item item) {
        // Track every 20'th event, after the first one.
        int trackSessionAppStartCount = incrementTrackSessionAppStartCount();
        if (trackSessionAppStartCount % 20 == 1) {
            // With counts 1, 21 and 41, events are sent with values 1, 20 and 20. Count 21 sends
            // 20, which covers launches 2 through 21, so the summed values match the true total at
            // each send.
            TrackingUtil.sendEvent(
                    getTrackingCategory(),
                    "AppLaunched",
                    TrackingUtil.getTrackingName(item),
                    trackSessionAppStartCount > 1 ? 20L : 1L);
        }
    }

    /**
     * Must return the count after incrementing, starting at 1, because the first launch in a
     * session is sent only when the count modulo 20 equals 1.
     */
    protected abstract int incrementTrackSessionAppStartCount();

    /**
     * Uninstalls, disables or removes the unloadable app a dialog names. A dialog restored after a recreate has lost
     * its own listener, so its button comes here through the dialog handler.
     */
    private class AppDialogListener extends HomeDialogFragment.HomeDialogFragmentEventListenerBase
            implements DialogActionListener {

        @Override
        public void onDialogActionPerformed(int actionCode, Bundle data) {
            // A dialog restored after recreation reports through the dialog handler, and the call
            // is routed to the same branch logic used by live fragments.
            onDialogButtonClicked(actionCode, data);
        }

        @Override
        public void onDialogButtonClicked(int actionCode, Bundle data) {
            if (actionCode == DialogFactory.Action.UNINSTALL_APP.getActionCode()) {
                // The uninstall runs through PackageInstaller, with a broadcast PendingIntent as
                // the status receiver. It is tracked right away under this process's user, without
                // waiting for the installer's result.
                String packageName = data.getString("applicationPackageName");
                String name = data.getString("appName");
                IntentSender sender = null;
                sender = PendingIntent.getBroadcast(mContext, 0, new Intent(
                        "com.midevo.uninstall.action"), 0).getIntentSender();

                PackageManager pm = mContext.getPackageManager();
                pm.getPackageInstaller().uninstall(packageName, sender);
                trackUninstallEvent(packageName, name, Process.myUserHandle());
            } else if (actionCode == DialogFactory.Action.DISABLE_APP.getActionCode()) {
                String pkgName = data.getString("applicationPackageName");
                String name = data.getString("appName");
                // Disables the package for the current user only, with no extra flags, and records
                // this as an uninstall event too.
                mContext.getPackageManager().setApplicationEnabledSetting(pkgName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                trackUninstallEvent(pkgName, name, Process.myUserHandle());
            } else if (actionCode == DialogFactory.Action.DELETE_UNLOADABLE_APP.getActionCode()) {
                String packageName = data
                        .getString("applicationPackageName");
                UserHandle user = (UserHandle) data
                        .getParcelable("user");
                // If either the package name or the user handle is missing from the Bundle, the
                // request is dropped without any feedback.
                if ((packageName != null) && (user != null)) {
                    mPackageHandler.packageRemoved(packageName, user);
                }
            }
        }
    }
}

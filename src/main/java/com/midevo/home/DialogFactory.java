/*
 * Pairs each kind of dialog with a fragment tag and a resource-id action code, and shows dialog
 * fragments through the active home fragment. Each Action constant carries the tag, which is used
 * to find an existing copy of the dialog, and the int code. The static showDialog needs no
 * instance. It shows a dialog only when a home fragment is active, attached and allowing dialogs,
 * and only when no fragment with the same tag already exists.
 */
package com.midevo.home;

import android.app.DialogFragment;
import android.app.FragmentManager;

public class DialogFactory {

    /**
     * The action codes are generated resource id values rather than hand-picked numbers, so no two
     * of these constants share a value.
     */
    private static final int ACTION_DELETE_FOLDER = R.id.dialog_action_delete_folder;
    private static final int ACTION_DELETE_PAGE = R.id.dialog_action_delete_page;
    private static final int ACTION_DELETE_UNLOADABLE_APP = R.id.dialog_action_delete_unloadable_app;
    private static final int ACTION_APP_ON_EXTERNAL_STORAGE = R.id.dialog_action_app_on_external_storage;
    private static final int ACTION_FOLDER_NAME = R.id.dialog_action_folder_name;
    private static final int ACTION_UNINSTALL_FOLDER = R.id.dialog_action_uninstall_folder;
    private static final int ACTION_UPGRADE_CHANGE_GRID_SIZE = R.id.dialog_action_upgrade_change_grid_size;
    private static final int ACTION_CANNOT_CUSTOMIZE = R.id.dialog_action_cannot_customize;
    private static final int ACTION_SET_SORT_MODE = R.id.dialog_action_set_sort_mode;
    private static final int ACTION_SET_HOME_STYLE = R.id.dialog_action_set_home_style;
    private static final int ACTION_CONFIRMATION_DIALOG = R.id.dialog_action_confirmation;
    private static final int ACTION_UNINSTALL_APP = R.id.dialog_action_uninstall_app;
    private static final int ACTION_DISABLE_APP = R.id.dialog_action_disable_app;
    private static final int ACTION_NON_UNINSTALLABLE_APPINFO = R.id.dialog_action_non_uninstallable_appinfo;
    private static final int ACTION_NON_UNINSTALLABLE = R.id.dialog_action_non_uninstallable;

    /**
     * Each constant holds the tag the fragment manager uses to find a shown dialog, plus an int
     * code of the same kind as the actionId that DialogHandler listeners are keyed by.
     */
    public enum Action {
        DELETE_FOLDER("folderDeleteDialog", ACTION_DELETE_FOLDER),
        DELETE_PAGE("deletePageDialog", ACTION_DELETE_PAGE),
        DELETE_UNLOADABLE_APP("deleteUnloadableAppDialog", ACTION_DELETE_UNLOADABLE_APP),
        APP_ON_EXTERNAL_STORAGE("onExternalStorageDialog", ACTION_APP_ON_EXTERNAL_STORAGE),
        FOLDER_NAME("folderNameDialog", ACTION_FOLDER_NAME),
        UNINSTALL_FOLDER("folderUninstallDialog", ACTION_UNINSTALL_FOLDER),
        UPGRADE_CHANGE_GRID_SIZE("upgradeChangeGridSizeDialog", ACTION_UPGRADE_CHANGE_GRID_SIZE),
        CANNOT_CUSTOMIZE("cannotCustomizeDialog", ACTION_CANNOT_CUSTOMIZE),
        SET_SORT_MODE("setAppTraySortModeDialog", ACTION_SET_SORT_MODE),
        SET_HOME_STYLE("setHomeStyle", ACTION_SET_HOME_STYLE),
        CONFIRMATION_DIALOG("confirmationDialog", ACTION_CONFIRMATION_DIALOG),
        UNINSTALL_APP("uninstallAppDialog", ACTION_UNINSTALL_APP),
        DISABLE_APP("disableAppDialog", ACTION_DISABLE_APP),
        NON_UNINSTALLABLE_APPINFO("nonUninstallableAppInfoDialog", ACTION_NON_UNINSTALLABLE_APPINFO),
        NON_UNINSTALLABLE("nonUninstallableDialog", ACTION_NON_UNINSTALLABLE);

        final String mDialogTag;
        final int mDialogActionCode;

        Action(String dialogTag, int actionCode) {
            mDialogTag = dialogTag;
            mDialogActionCode = actionCode;
        }

        public String getTag() {
            return mDialogTag;
        }

        public int getActionCode() {
            return mDialogActionCode;
        }
    }

    /**
     * The request is silently dropped when there is no active home fragment, when it is not
     * attached, or when canShowDialogs is false. The caller gets no signal either way.
     */
    public static void showDialog(String tag, DialogFragment dialogFragment) {
        HomeFragment homeFragment = HomeFragment.getActiveInstance();
        if (homeFragment != null && homeFragment.isAdded() && homeFragment.canShowDialogs()) {
            FragmentManager fm = homeFragment.getFragmentManager();
            // A tag already present blocks a second copy. For example, two quick calls with the
            // same tag show the dialog once, as long as the first one has been added to the
            // manager.
            if (fm.findFragmentByTag(tag) == null) {
                dialogFragment.show(fm, tag);
            }
        }
    }
}

/*
 * Hosts the home screen by keeping one HomeFragment, added without a container view under the tag
 * "HomeFragment", and forwarding key, search, dialog, activity-result and focus events to it.
 * onCreate either reuses the fragment the FragmentManager restored or replaces it. It replaces it
 * when HomeConfigStateHandler reports a change, when the saved configuration differs from the
 * current one, or when a home-mode settings change flagged it and recreated the activity.
 * onSaveInstanceState stores the configuration copy that the next onCreate compares against, and
 * wallpaper size hints go out on reuse and on each ACTION_MAIN intent.
 */
package com.midevo.home;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.midevo.flix.debug.FlixUsageWarnings;
import com.midevo.home.desktop.WallpaperWorker;
import com.midevo.home.permissions.PermissionManager;
import com.midevo.home.settings.UserSettings;

import java.util.Locale;

public class HomeActivity extends Activity implements
        HomeDialogFragment.HomeDialogFragmentEventListener {

    /**
     * Set to a non-null fragment by the end of every onCreate, since each branch there either
     * finds, adds or replaces one.
     */
    private HomeFragment mHomeFragment;
    /**
     * Copy of the resource configuration taken in onCreate; hasConfigChanged compares a saved copy
     * against it and onSaveInstanceState saves it.
     */
    private Configuration mCurrentConfiguration;
    private UserSettings.UserSettingsListener mUserSettingsListener;
    private UserSettings mUserSettings;
    private PermissionManager mPermissionManager;
    /**
     * Reset to System.nanoTime() at the start of every onCreate; being static, it is shared by all
     * instances.
     */
    public static long sDebugStartTime = 0;

    static {
        // Runs once when the class loads, before any instance is created.
        FlixUsageWarnings.setEnabled(true);
        FlixUsageWarnings.SceneWarnings.disableTouchNotEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate, so the timestamp includes the framework's state restore.
        sDebugStartTime = System.nanoTime();

        super.onCreate(savedInstanceState);
        mUserSettings = ((HomeApplication) getApplication()).getUserSettings();
        FragmentManager fragmentManager = getFragmentManager();

        // Returns the fragment restored with the activity after a recreate, and null on a first
        // launch.
        mHomeFragment = (HomeFragment) fragmentManager.findFragmentByTag("HomeFragment");

        // Flags the current fragment and recreates the activity; the next onCreate reads the flag
        // through getShouldRecreateFragment and replaces the fragment.
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onHomeModeChanged(boolean automaticDesktopMode) {
                if (mHomeFragment != null) {
                    mHomeFragment.setShouldRecreateFragment(true);
                }
                HomeActivity.this.recreate();
            }
        };
        // Registered on each creation and removed in onDestroy, so a recreated instance does not
        // leave the old listener attached.
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

        boolean recreateHomeFragment;

        // Must come before hasConfigChanged, which skips the saved-state comparison while this
        // field is still null.
        mCurrentConfiguration = new Configuration(getResources().getConfiguration());

        recreateHomeFragment = mHomeFragment != null &&
                mHomeFragment.getShouldRecreateFragment();

        if (hasConfigChanged(savedInstanceState) || recreateHomeFragment) {
            if (mHomeFragment != null) {
                // The flag is cleared before replacing, so later recreates are driven only by a
                // fresh settings change.
                mHomeFragment.setShouldRecreateFragment(false);
            }
            mHomeFragment = replaceCurrentHomeFragment();
            ExternalStoragePreferenceManager manager =
                    ExternalStoragePreferenceManager.getInstance(getApplicationContext());
            manager.updateAllAsync();
        } else {
            // The plain path: only a first launch adds a fragment; a restored one is kept as is.
            if (mHomeFragment == null) {
                mHomeFragment = new HomeFragment();
                fragmentManager.beginTransaction().add(mHomeFragment,
                        "HomeFragment").commit();
            }
            updateWallpaperDimensions();

        }

        Window window = getWindow();
        if (window != null) {
            // Keeps the soft keyboard hidden on entry and pans the window instead of resizing it.
            int softInputMode =
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            window.setSoftInputMode(softInputMode);
        }

        mPermissionManager = PermissionManager.getInstance(getApplicationContext());
    }

    /**
     * Removes the old fragment and adds the new one in one transaction, calling setRemoved before
     * removal; commit is asynchronous, so the returned fragment is not yet attached.
     */
    private HomeFragment replaceCurrentHomeFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        //Remove previous HomeFragment
        HomeFragment homeFragment;
        homeFragment = (HomeFragment) fm.findFragmentByTag("HomeFragment");
        if (homeFragment != null) {
            homeFragment.setRemoved();
            transaction.remove(homeFragment);
        }
        //Create new HomeFragment
        homeFragment = new HomeFragment();
        transaction.add(homeFragment, "HomeFragment").commit();

        return homeFragment;
    }

    private boolean hasConfigChanged(Bundle savedInstanceState) {
        boolean configHasChanged = false;
        // A change reported by HomeConfigStateHandler wins without looking at the saved state.
        if (HomeConfigStateHandler.hasConfigChanged()) {
            configHasChanged = true;
        } else if (savedInstanceState != null) {
            Configuration configState = savedInstanceState.getParcelable(
                    "instance_state_configuration");
            if (configState != null && mCurrentConfiguration != null) {

                Locale savedLocale = configState.locale;
                // A locale change alone is enough; otherwise updateFrom copies the current values
                // into configState and returns a mask of the fields that differed, and
                // needNewResources with no extra bits decides whether that mask counts as a
                // change.
                if (!savedLocale.equals(mCurrentConfiguration.locale) ||
                        Configuration.needNewResources(configState.updateFrom(
                                mCurrentConfiguration), 0)) {
                    configHasChanged = true;
                }
            }
        }
        return configHasChanged;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (mHomeFragment != null) {
                // True when the intent brought an existing task to the front; for example, with
                // that flag set, onHomeButtonPressed receives false.
                boolean wasNotFreshStart =
                        (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) ==
                                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
                // Refreshed on every home intent as well as in onCreate.
                updateWallpaperDimensions();
                mHomeFragment.onHomeButtonPressed(!wasNotFreshStart);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mHomeFragment != null) {
            mHomeFragment.onBackButtonPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // No Action
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);

            // An unhandled, non-canceled release of the search key opens search
            boolean searchCanceled = (event.getFlags() & KeyEvent.FLAG_CANCELED) != 0;
            if (!result && keyCode == KeyEvent.KEYCODE_SEARCH &&
                    !searchCanceled) {
                // Goes to the overridden startSearch below, which hands the request to the
                // fragment.
                startSearch("",false,null,true);
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onDialogButtonClicked(int actionId, Bundle extras) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogButtonClicked(actionId, extras);
        }
    }

    @Override
    public void onDialogFragmentCreated(HomeDialogFragment homeDialogFragment) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogFragmentCreated(homeDialogFragment);
        }
    }

    @Override
    public void onDialogFragmentDestroyed(HomeDialogFragment homeDialogFragment) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogFragmentDestroyed(homeDialogFragment);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the key that hasConfigChanged reads back on the next creation.
        outState.putParcelable("instance_state_configuration",
                new Configuration(mCurrentConfiguration));
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Unlike the other forwarders there is no null check; it depends on onCreate having set
        // the fragment.
        mHomeFragment.setFocused(hasFocus);
    }

    protected void updateWallpaperDimensions() {
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getRealSize(size);
        // Max and min give portrait height and width whatever the current rotation, using the real
        // size including system decorations.
        int displayHeightPortrait = Math.max(size.x, size.y);
        int displayWidthPortrait = Math.min(size.x, size.y);
        int desiredWidth = 0;
        int desiredHeight = 0;
        boolean isTablet = HomeApplication.useTabletLayout();

        /**
         * The desired wallpaper dimensions are calculated as follows:
         *  SmartPhones mode:
         *      height = screenHeight
         *      width  = screenWidth * 2
         *  Tablet mode:
         *      height = screenHeight
         *      width  = screenHeight * 1.5
         */
        if (isTablet) {
            desiredHeight = displayHeightPortrait;
            // Example: a 1600x2560 tablet gives 3840x2560; a 1080x1920 phone gives 2160x1920 on
            // the other branch.
            desiredWidth = (int) (displayHeightPortrait * 1.5f);
        } else {
            desiredHeight = displayHeightPortrait;
            desiredWidth = displayWidthPortrait * 2;
        }

        WallpaperWorker worker = WallpaperWorker.getInstance(getApplicationContext());
        // Only a suggestion, sent asynchronously through the shared worker.
        worker.suggestDesiredDimensionsAsync(desiredWidth, desiredHeight);
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        // The globalSearch argument is ignored; without a fragment the request is dropped.
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean result;
        // Returns true only when a fragment took the request.
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(null, false, null);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The framework sees the result first, then the fragment.
        super.onActivityResult(requestCode, resultCode, data);
        if (mHomeFragment != null) {
            mHomeFragment.handleActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Every permission result goes to the shared manager; super is not called.
        mPermissionManager.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

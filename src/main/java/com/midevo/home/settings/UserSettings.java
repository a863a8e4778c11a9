/*
 * Keeps the launcher's user settings in memory and tells registered listeners and resource
 * handlers when those settings change. The constructor seeds every value from resource defaults,
 * and load() reads the stored preferences on the storage executor. On the main thread it then
 * reports each value that differs from its default. Later preference edits arrive through
 * onSharedPreferenceChanged, which re-reads the changed key in the background and applies it on
 * the main thread through a private setter or notify method. Getters read volatile fields, so they
 * return defaults until load() has finished.
 */
package com.midevo.home.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.midevo.home.R;
import com.midevo.home.desktop.DesktopPreferenceManager;
import com.midevo.home.iconpacks.IconPack;
import com.midevo.home.iconpacks.IconPacksUtility;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.runtimeskinning.ThemeUtils;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * User settings class used by home.
 * Handles reading user settings from disk and notifying interested
 * listeners when updates take place.
 */
public class UserSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Selects which size getIconSize returns: APPTRAY_ICON and STAGE_ICON have their own sizes,
     * while DESKTOP_ICON and ICON_RESOURCE both fall through to the regular desktop size.
     */
    public static enum IconType {
        DESKTOP_ICON,
        APPTRAY_ICON,
        STAGE_ICON,
        ICON_RESOURCE,
    }

    // User setting keys
    private static final String KEY_ICON_SIZE = "user_settings_icon_size_mode";
    private static final String KEY_STRAIGHT_TO_DESKTOP_MODE = "user_settings_straight_to_desktop_mode";
    private static final String KEY_SHOW_STAGE_LABELS = "user_settings_show_stage_labels";
    private static final String KEY_CURRENT_ICON_PACK = "current_icon_pack";
    private static final String KEY_CURRENT_THEME = "user_settings_current_theme";
    private static final String KEY_AUTO_PACK_DESKTOP_ITEMS = "user_settings_auto_pack_desktop_items";
    private static final String KEY_DESKTOP_ALL_APPS = "user_settings_desktop_automatic_mode";
    private static final String KEY_PAGE_TRANSITION = "user_settings_page_transition";
    private static final String KEY_ALLOW_AUTO_ROTATE = "user_settings_allow_auto_rotation";
    private static final String KEY_SHOW_KEYBOARD_IN_SEARCH_APPS = "user_settings_show_keyboard_when_entering_search_apps";
    private static final String KEY_PERSONALIZE_RECOMMENDATIONS =
            "user_settings_personalize_recommendations";

    /**
     * Unlike the other keys, this one does not have the user_settings_ prefix, so edits made under
     * it are matched only by this exact string in onSharedPreferenceChanged.
     */
    private static final String KEY_ONLINE_SUGGESTIONS_ON = "home_settings_app_recommendations";

    // Supported icon size modes.
    private static final String ICON_SIZE_DEFAULT = "default";
    /**
     * The only two icon modes accepted; load() and setIconMode ignore any other stored string and
     * keep the current mode.
     */
    private static final String ICON_SIZE_SMALL = "small";

    // User settings defaults
    private final int mDefaultIconSize;
    /**
     * Defaults read once from resources in the constructor; load() and the change handler use them
     * as fallbacks for missing preferences, and onPostExecute compares the loaded values against
     * them to decide what to report.
     */
    private final int mDefaultAppTrayIconSize;
    private final int mDefaultStageIconSize;
    private final boolean mDefaultStraightToDesktopMode;
    private final boolean mDefaultShowStageLabels;
    private final boolean mDefaultAutoPackItems;
    private final boolean mDefaultAutomaticDesktopEnabled;
    private final PageTransition mDefaultPageTransition;
    private final boolean mDefaultIsKeyboardShownInSearchApps;
    private final boolean mDefaultPersonalizeRecommendations;
    private final boolean mDefaultOnlineSuggestionsOn;

    /**
     * Type of page transition to use when go between pages on the desktop and stage
     */
    public enum PageTransition {
        /**
         * Each transition pairs a drawable resource with a title string resource; the constant's
         * name() is the form stored under KEY_PAGE_TRANSITION and parsed back by
         * getValidPageTransitionFromString.
         */
        FLAT(R.drawable.page_side_flat, R.string.flat_title),
        FLOW(R.drawable.page_side_flow, R.string.flow_title),
        CONCAVE(R.drawable.page_side_concave, R.string.concave_title),
        CONVEX(R.drawable.page_side_convex, R.string.convex_title),
        WINDMILL(R.drawable.page_side_windmill, R.string.windmill_title);
        private final int mAnimationRedId;
        private final int mTitleResId;

        private PageTransition(int animationResId, int titleResId) {
            mAnimationRedId = animationResId;
            mTitleResId = titleResId;
        }

        /**
         * Returns the drawable resource id passed as the first constructor argument.
         */
        public int getAnimationResId() {
            return mAnimationRedId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }
    }

    /**
     * Interface for listening on changes to user settings.
     */
    public static interface UserSettingsListener {
        // Settings loaded callback.
        void onUserSettingsLoaded();

        // Live update callbacks.
        /**
         * Callback for when the allow rotate setting has changed.
         * @param allowRotate the new value.
         */
        void onAllowRotateChanged(boolean allowRotate);

        /**
         * Callback for when the icon size setting has changed.
         */
        void onIconSizeChanged();

        /**
         * Called when the use automatic desktop mode setting changes.
         * @param useAutomaticDesktopMode automatic desktop mode will be used if true, otherwise false.
         */
        void onHomeModeChanged(boolean useAutomaticDesktopMode);

        /**
         * Called when the auto arrange desktop items setting has changed.
         * @param autoPack True if items should be packed, otherwise false.
         */
        void onAutoArrangeItemsChanged(boolean autoPack);

        /**
         * Callback for when straight to desktop mode has changed.
         */
        void onStraightToDesktopModeChanged();

        /**
         * Callback for when the show labels in stage setting has changed.
         */
        void onShowLabelsInStageChanged();

        /**
         * Callback for when the page transition changes the new page change animation will be used.
         */
        void onPageTransitionChanged(PageTransition transition);

        /**
         * Called when the icon pack changes.
         */
        void onIconPackChanged();

        /*
         * Called when the user toggles the online suggestions feature in settings.
         */
        void onOnlineSuggestionsStatusChanged(boolean on);

        /**
         * No-op implementation of every callback, so a listener can extend it and override only
         * the events it needs.
         */
        static class Adapter implements UserSettingsListener {
            @Override
            public void onUserSettingsLoaded() {
            }

            @Override
            public void onAllowRotateChanged(boolean allowRotate) {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onHomeModeChanged(boolean automaticDesktopMode) {
            }

            @Override
            public void onAutoArrangeItemsChanged(boolean autoPack) {
            }

            @Override
            public void onStraightToDesktopModeChanged() {
            }

            @Override
            public void onShowLabelsInStageChanged() {
            }

            @Override
            public void onPageTransitionChanged(PageTransition transition) {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean on) {
            }
        }
    }

    // Current mode user settings
    private final boolean mOnlineSuggestionsFeatureOn;
    /**
     * Set to true at the end of the background load; it stops load() from starting again and makes
     * addUserSettingsListener call onUserSettingsLoaded at once for late listeners.
     */
    private volatile boolean mLoaded;
    private volatile int mIconSize;
    private volatile int mAppTrayIconSize;
    private volatile int mStageIconSize;
    private volatile boolean mStraightToDesktopMode;
    private volatile boolean mShowStageLabels;
    private volatile boolean mAutoPackItems;
    private volatile boolean mAutomaticDesktop;
    private volatile boolean mAllowRotate;
    private volatile boolean mIsKeyboardShownInSearchApps;
    /**
     * Never null: it starts from the parsed default and every later assignment goes through
     * getValidPageTransitionFromString, which falls back to a non-null transition.
     */
    private volatile PageTransition mPageTransition;
    private volatile boolean mPersonalizeRecommendations;
    private volatile boolean mOnlineSuggestionsOn;

    // Volatile state needed to properly sync changes with this class background thread state.
    private volatile IconPack mIconPack;

    // Currently set icon mode.
    private String mIconMode = ICON_SIZE_DEFAULT;

    /**
     * Handlers whose icon caches are cleared when the icon size mode or icon pack changes; null
     * handlers are never added.
     */
    private final List<ResourceHandler> mResourceHandlers = new ArrayList<ResourceHandler>();
    /**
     * Listeners are iterated in onPostExecute callbacks and in onSharedPreferenceChanged, both of
     * which run on the main thread.
     */
    private final List<UserSettingsListener> mListeners = new ArrayList<UserSettingsListener>();
    private final Context mContext;
    /**
     * Bound to the main looper so setIconPack can be called from any thread and still deliver
     * onIconPackChanged on the main thread.
     */
    private final Handler mMainHandler;

    /**
     * Reads every default from resources and copies it into the current-value fields, so the
     * getters give sensible answers before load() completes. mAllowRotate is not seeded and stays
     * false, which is the same fallback load() uses.
     */
    public UserSettings(final Context context, final Resources res) {
        mContext = context;
        mMainHandler = new Handler(context.getMainLooper());

        // These three pixel sizes are the regular-mode sizes; updateIconSizes reads the same
        // dimensions for ICON_SIZE_DEFAULT, so onPostExecute reports a size change only when small
        // mode is in effect.
        mDefaultIconSize = res.getDimensionPixelSize(R.dimen.regular_icon_size);
        mDefaultAppTrayIconSize = res.getDimensionPixelSize(R.dimen.apptray_icon_size);
        mDefaultStageIconSize = res.getDimensionPixelSize(R.dimen.stage_icon_size);
        mDefaultStraightToDesktopMode = res.getBoolean(R.bool.default_straight_to_desktop_mode);
        mDefaultShowStageLabels = res.getBoolean(R.bool.default_show_stage_labels);
        mDefaultAutoPackItems = res.getBoolean(R.bool.default_auto_pack_items);
        mDefaultAutomaticDesktopEnabled = res.getBoolean(R.bool.default_use_desktop_all_apps);
        // Falls back to FLAT when the resource string is not the exact name of a constant, for
        // example "flat" in lower case.
        mDefaultPageTransition = getValidPageTransitionFromString(
                res.getString(R.string.default_page_transition), PageTransition.FLAT);
        mDefaultIsKeyboardShownInSearchApps = res.getBoolean(R.bool.default_is_keyboard_shown_in_search_apps);
        mDefaultPersonalizeRecommendations = res.getBoolean(R.bool.default_personalize_recommendations);
        mDefaultOnlineSuggestionsOn = res.getBoolean(R.bool.default_show_online_suggestions);
        // Read once here and never refreshed, so isOnlineSuggestionsFeatureOn keeps this value for
        // the lifetime of the object.
        mOnlineSuggestionsFeatureOn = DesktopPreferenceManager.allowOnlineSearchSuggestions(
                mContext);

        // Seed current values with defaults; onPostExecute later compares against these same
        // defaults to decide which listeners to notify.
        mIconSize = mDefaultIconSize;
        mAppTrayIconSize = mDefaultAppTrayIconSize;
        mStageIconSize = mDefaultStageIconSize;
        mStraightToDesktopMode = mDefaultStraightToDesktopMode;
        mShowStageLabels = mDefaultShowStageLabels;
        mAutoPackItems = mDefaultAutoPackItems;
        mAutomaticDesktop = mDefaultAutomaticDesktopEnabled;
        mIsKeyboardShownInSearchApps = mDefaultIsKeyboardShownInSearchApps;
        mPageTransition = mDefaultPageTransition;
        mPersonalizeRecommendations = mDefaultPersonalizeRecommendations;
        mOnlineSuggestionsOn = mDefaultOnlineSuggestionsOn;
    }

    /**
     * Read the user settings from disk if they have not been loaded yet.
     */
    public void load() {
        // Returns at once after a completed load; setting mLoaded happens only at the end of
        // doInBackground.
        if (mLoaded) {
            return;
        }

        // Load values off the UI thread.
        new AsyncTask<Void, Void, Void>() {
            // Fields of the task carry values from doInBackground to onPostExecute: the rotate
            // value before loading, whether the icon pack needs updating, and the theme package
            // name found.
            private boolean mOldAllowRotate;
            private boolean mIconPackChanged;
            private String mCurrentThemePackageName;

            @Override
            protected Void doInBackground(Void... unused) {
                // Writes the XML defaults into the stored preferences before they are read, so
                // keys that were never set come back with the declared defaults rather than the
                // fallbacks passed to getBoolean and getString.
                setDefaultUserSettingsIfNeeded(mContext, R.xml.user_settings);
                SharedPreferences pm = getUserPreferences(mContext);
                // Registers for later edits from here as well, so changes are received even before
                // any listener is added.
                pm.registerOnSharedPreferenceChangeListener(UserSettings.this);

                // Resets the mode to default first, so a missing or unknown stored string such as
                // "large" leaves ICON_SIZE_DEFAULT in place rather than an older value.
                String iconMode = pm.getString(KEY_ICON_SIZE, null);
                mIconMode = ICON_SIZE_DEFAULT;
                if (iconMode != null) {
                    switch (iconMode) {
                    case ICON_SIZE_DEFAULT:
                    case ICON_SIZE_SMALL:
                        mIconMode = iconMode;
                        break;
                    default:
                        break;
                    }
                }

                // Captures the rotate value before reading, so onPostExecute can report it only on
                // an actual change; the first load goes from false to the stored value.
                mOldAllowRotate = mAllowRotate;
                mAllowRotate = pm.getBoolean(KEY_ALLOW_AUTO_ROTATE, false);
                mStraightToDesktopMode = pm.getBoolean(KEY_STRAIGHT_TO_DESKTOP_MODE,
                        mDefaultStraightToDesktopMode);
                mShowStageLabels = pm.getBoolean(KEY_SHOW_STAGE_LABELS, mDefaultShowStageLabels);
                // Auto-pack and automatic desktop are read through HomeSettingsPreferenceManager
                // instead of the raw keys, matching how the change handler re-reads them.
                mAutoPackItems = HomeSettingsPreferenceManager.isAutoArrangeEnabled(mContext);
                mAutomaticDesktop = HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext);
                mIsKeyboardShownInSearchApps = pm.getBoolean(KEY_SHOW_KEYBOARD_IN_SEARCH_APPS,
                        mDefaultIsKeyboardShownInSearchApps);
                mPersonalizeRecommendations = pm.getBoolean(KEY_PERSONALIZE_RECOMMENDATIONS,
                        mDefaultPersonalizeRecommendations);

                // The stored name is parsed back into the enum; a missing key yields the default's
                // name, and an unparsable one falls back to the default.
                mPageTransition = getValidPageTransitionFromString(
                        pm.getString(KEY_PAGE_TRANSITION, mDefaultPageTransition.name()), mDefaultPageTransition);
                mOnlineSuggestionsOn = pm.getBoolean(KEY_ONLINE_SUGGESTIONS_ON,
                        mDefaultOnlineSuggestionsOn);

                // Must run after mIconMode is settled, because it picks the pixel sizes from the
                // mode.
                updateIconSizes();
                mCurrentThemePackageName = ThemeUtils.getCurrentThemePackageName(mContext);
                // The icon pack needs updating when the current theme differs from the stored one,
                // or when the icon pack recorded for the current theme has changed.
                mIconPackChanged = hasThemeChanged(mCurrentThemePackageName)
                        || IconPacksUtility.hasIconPackChangedInCurrentTheme(mContext,
                                        mCurrentThemePackageName);

                // Set last, so any reader that sees mLoaded true also sees the values written
                // above through the volatile fields.
                mLoaded = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Runs on the main thread. Listeners built against the constructor defaults first
                // receive the loaded signal, then a change callback for each value that differs
                // from its default.
                for (UserSettingsListener listener : mListeners) {
                    listener.onUserSettingsLoaded();
                }

                // Any of the three sizes differing from its default means small mode is active, so
                // a single size-change notification covers all icon types.
                if (mAppTrayIconSize != mDefaultAppTrayIconSize
                        || mStageIconSize != mDefaultStageIconSize || mIconSize != mDefaultIconSize) {
                    notifyIconSizeChanged();
                }

                // Compares with the value captured before loading rather than a default, since
                // mAllowRotate has no resource default.
                if (mOldAllowRotate != mAllowRotate) {
                    notifyAllowRotateChanged(mAllowRotate);
                }

                // Straight-to-desktop and stage-labels callbacks carry no value; listeners read
                // the new state through the getters.
                if (mStraightToDesktopMode != mDefaultStraightToDesktopMode) {
                    notifyStraightToDesktopModeChanged();
                }

                if (mShowStageLabels != mDefaultShowStageLabels) {
                    notifyShowStageLabelsChanged();
                }

                if (mAutoPackItems != mDefaultAutoPackItems) {
                    notifyAutoPackItemsChanged(mAutoPackItems);
                }

                if (mAutomaticDesktop != mDefaultAutomaticDesktopEnabled) {
                    notifyAutomaticDesktopModeChanged(mAutomaticDesktop);
                }

                if (mPageTransition != mDefaultPageTransition) {
                    notifyPageTransitionChanged(mPageTransition);
                }

                if (mOnlineSuggestionsOn != mDefaultOnlineSuggestionsOn) {
                    notifyOnlineSuggestionsChanged(mOnlineSuggestionsOn);
                }

                // When the pack needs updating, setIconPackPreferences is asked to store the pack
                // for the current theme. If that call returns false, or no update was needed, and
                // an icon pack is already held, caches are cleared and listeners told, so icons
                // are redrawn at the sizes just loaded.
                boolean iconPackSetChanged = false;
                if (mIconPackChanged) {
                    iconPackSetChanged = IconPacksUtility.setIconPackPreferences(mContext,
                                    mCurrentThemePackageName, true);
                }
                // Caches are cleared before notifying, so listeners that redraw on
                // onIconPackChanged do not get icons cached under the old pack or size.
                if (!iconPackSetChanged && mIconPack != null) {
                    clearIconCaches();
                    notifyIconPackChanged();
                }
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Register the ResourceHandler so it can have its
     * icon cache cleared when the user chnages the icon size
     * or icon pack.
     *
     * @param resourceHandler the ResourceHandler instance.
     */
    public void registerResourceHandler(ResourceHandler resourceHandler) {
        // Null is ignored so clearIconCaches can call every entry without a check.
        if (resourceHandler != null) {
            mResourceHandlers.add(resourceHandler);
        }
    }

    /**
     * Unregister a previously registered ResourceHandler.
     * @param resourceHandler the ResourceHandler instance.
     */
    public void unRegisterResourceHandler(ResourceHandler resourceHandler) {
        // Removing a handler that was never registered leaves the list unchanged.
        mResourceHandlers.remove(resourceHandler);
    }

    /**
     * With readAgain false, PreferenceManager applies the XML defaults only the first time; later
     * calls leave values the user has set untouched.
     */
    private void setDefaultUserSettingsIfNeeded(final Context context,
            final int defaultsResourceId) {
        boolean readAgain = false;
        PreferenceManager.setDefaultValues(context, defaultsResourceId, readAgain);
    }

    /**
     * Check if the user wants to have desktop item labels in stage.
     * @return true if labels shall be shown in the stage space.
     */
    public boolean shouldShowLabelsInStage() {
        return mShowStageLabels;
    }

    /**
     * Notifies on every call, even when the value is unchanged.
     */
    private void setShowStageLabels(boolean newValue) {
        mShowStageLabels = newValue;
        notifyShowStageLabelsChanged();
    }

    /**
     * Unlike setShowStageLabels, this updates only on an actual change and informs no listener; it
     * only records the change source through HomeSettingsPreferenceManager.
     */
    private void setShowKeyboardInSearchApps(boolean show) {
        if (show != mIsKeyboardShownInSearchApps) {
            mIsKeyboardShownInSearchApps = show;
            HomeSettingsPreferenceManager.updateSourceForShowKeyboardInSearchApps(
                    "SettingsActivity", mContext);
        }
    }

    /**
     * Updates only on an actual change and records "SettingsActivity" as the source; the public
     * overload below takes the source from the caller.
     */
    private void setPersonalizeRecommendations(boolean personalize) {
        if (personalize != mPersonalizeRecommendations) {
            mPersonalizeRecommendations = personalize;
            HomeSettingsPreferenceManager.updateSourceForPersonalizeRecommendations(
                    personalize, "SettingsActivity", mContext);
        }
    }

    /**
     * Callback carries no value; listeners call shouldShowLabelsInStage for the new state.
     */
    private void notifyShowStageLabelsChanged() {
        for (UserSettingsListener listener : mListeners) {
            listener.onShowLabelsInStageChanged();
        }
    }

    /**
     * Always notifies, even if the value is the same as before.
     */
    private void setStraightToDesktopMode(boolean newValue) {
        mStraightToDesktopMode = newValue;
        notifyStraightToDesktopModeChanged();
    }

    /**
     * Get if straight to desktop mode is enabled.
     * @return true if straight to desktop mode is enabled otherwise false.
     */
    public boolean isInStraightToDesktopMode() {
        return mStraightToDesktopMode;
    }

    private void notifyStraightToDesktopModeChanged() {
        for (UserSettingsListener listener : mListeners) {
            listener.onStraightToDesktopModeChanged();
        }
    }

    /**
     * All keys live in the app's default shared preferences, the same file
     * PreferenceManager.setDefaultValues fills in load().
     */
    private SharedPreferences getUserPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences,
                                          final String key) {
        // Each handled key is re-read on the storage executor and applied in onPostExecute on the
        // main thread, so listeners are always called from the main thread. KEY_PAGE_TRANSITION is
        // the exception and is applied at once on the calling thread. Keys not listed here are
        // ignored.
        switch (key) {
            case KEY_ALLOW_AUTO_ROTATE:
                // Falls back to false when the key is missing, matching load(); setAllowRotate
                // then notifies and tracks the event only if the value actually changed.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... unused) {
                        return preferences.getBoolean(key, false);
                    }

                    @Override
                    protected void onPostExecute(Boolean newValue) {
                        setAllowRotate(newValue);
                    }
                }.executeOnExecutor(StorageManager.getStorageExecutor());
                break;

            // The value goes to setIconMode, which ignores strings other than "small" and
            // "default".
            case KEY_ICON_SIZE:
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... unused) {
                        return preferences.getString(key, null);
                    }

                    @Override
                    protected void onPostExecute(String newValue) {
                        setIconMode(newValue);
                    }
                }.executeOnExecutor(StorageManager.getStorageExecutor());
                break;

            case KEY_STRAIGHT_TO_DESKTOP_MODE:
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... unused) {
                        return preferences.getBoolean(key, mDefaultStraightToDesktopMode);
                    }

                    @Override
                    protected void onPostExecute(Boolean newValue) {
                        setStraightToDesktopMode(newValue);
                    }
                }.executeOnExecutor(StorageManager.getStorageExecutor());
                break;

            case KEY_SHOW_STAGE_LABELS:
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... unused) {
                        return preferences.getBoolean(key, mDefaultShowStageLabels);
                    }

                    @Override
                    protected void onPostExecute(Boolean newValue) {
                        setShowStageLabels(newValue);
                    }
                }.executeOnExecutor(StorageManager.getStorageExecutor());
                break;

            case KEY_SHOW_KEYBOARD_IN_SEARCH_APPS:
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... unused) {
                        return HomeSettingsPreferenceManager.isKeyboardShownWhenEnteringSearchApps(
                                UserSettings.this.mContext);
                    }

                    @Override
                    protected void onPostExecute(Boolean show) {
                        setShowKeyboardInSearchApps(show);
                    }
                }.executeOnExecutor(StorageManager.getStorageExecutor());
                break;

            // The automatic desktop and auto-pack cases assign and notify without comparing to the
            // old value, so every edit to these keys produces a callback.
            case KEY_DESKTOP_ALL_APPS:
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... unused) {
                        return HomeSettingsPreferenceManager.isAutomaticDesktopMode(
                                UserSettings.this.mContext);
                    }

                    @Override
                    protected void onPostExecute(Boolean automaticDesktopState) {
                        // Assigned before notifying, so listeners that call
                        // isAutomaticDesktopEnabled see the new value.
                        mAutomaticDesktop = automaticDesktopState;
                        notifyAutomaticDesktopModeChanged(mAutomaticDesktop);
                    }
                }.executeOnExecutor(StorageManager.getStorageExecutor());
                break;

            case KEY_AUTO_PACK_DESKTOP_ITEMS:
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... unused) {
                        return HomeSettingsPreferenceManager.isAutoArrangeEnabled(
                            UserSettings.this.mContext);
                    }

                    @Override
                    protected void onPostExecute(Boolean autoPackItems) {
                        mAutoPackItems = autoPackItems;
                        notifyAutoPackItemsChanged(mAutoPackItems);
                    }
                }.executeOnExecutor(StorageManager.getStorageExecutor());
                break;

            case KEY_PAGE_TRANSITION:
                // Reads the preference synchronously; a missing key returns the current name, so
                // the transition stays the same and listeners are still notified.
                final PageTransition oldPageTransition = mPageTransition;
                mPageTransition = getValidPageTransitionFromString(
                        preferences.getString(key, oldPageTransition.name()), oldPageTransition);
                notifyPageTransitionChanged(mPageTransition);
                break;

            // Loads the named pack at the current desktop icon size; an absent key gives a null
            // pack, which listeners then see from getIconPack.
            case KEY_CURRENT_ICON_PACK:
                new AsyncTask<Void, Void, IconPack>() {
                    @Override
                    protected IconPack doInBackground(Void... unused) {
                        String packageName = preferences.getString(KEY_CURRENT_ICON_PACK, null);
                        IconPack iconPack = null;
                        if (packageName != null) {
                            // Uses mIconSize as it is when the task runs, so a later switch of
                            // icon mode is handled by notifyIconSizeChanged resizing the pack.
                            iconPack = IconPack.load(mContext.getPackageManager(), packageName, mIconSize);
                        }
                        return iconPack;
                    }

                    @Override
                    protected void onPostExecute(IconPack iconPack) {
                        // Stores the pack, clears caches, then notifies, in that order, so redraws
                        // do not use icons cached from the previous pack.
                        mIconPack = iconPack;
                        clearIconCaches();
                        notifyIconPackChanged();
                    }
                }.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            // Routed through helpers that re-read the value in the background and compare it with
            // the current one before acting.
            case KEY_PERSONALIZE_RECOMMENDATIONS:
                loadPersonalizedRecommendationsPreference();
                break;
            case KEY_ONLINE_SUGGESTIONS_ON:
                updateOnlineSuggestionsFeature();
                break;
        }
    }

    /**
     * Re-reads the stored flag off the main thread and passes it to the private setter, which acts
     * only on a real change.
     */
    private void loadPersonalizedRecommendationsPreference() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... unused) {
                return HomeSettingsPreferenceManager.usePersonalizedRecommendations(
                        UserSettings.this.mContext);
            }

            @Override
            protected void onPostExecute(Boolean personalize) {
                setPersonalizeRecommendations(personalize);
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Notifies only when the stored value differs from the current one, so a repeated write of the
     * same value produces no callback.
     */
    private void updateOnlineSuggestionsFeature() {
        AsyncTask<Void, Void, Boolean> onlineSuggestionsTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return HomeSettingsPreferenceManager.isOnlineSuggestionsOn(
                        UserSettings.this.mContext);
            }

            @Override
            protected void onPostExecute(Boolean onlineSuggestionsOn) {
                // Unboxes the Boolean for the comparison with the primitive field.
                if (onlineSuggestionsOn != mOnlineSuggestionsOn) {
                    mOnlineSuggestionsOn = onlineSuggestionsOn;
                    notifyOnlineSuggestionsChanged(
                            mOnlineSuggestionsOn);
                }
            }
        };
        onlineSuggestionsTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Add a UserSettingsListener to start listen to live updates of user settings change.
     * @param listener the listener.
     */
    public void addUserSettingsListener(UserSettingsListener listener) {
        // The preference listener is registered when the first listener is added, so edits are
        // observed as long as anyone is listening.
        if (mListeners.isEmpty()) {
            getUserPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
        }
        // A listener added after loading finished gets onUserSettingsLoaded immediately, since the
        // loop in onPostExecute has already run. It is called before the listener is added to the
        // list.
        if (mLoaded) {
            listener.onUserSettingsLoaded();
        }

        // Duplicates are not filtered; a listener added twice receives every callback twice.
        mListeners.add(listener);
    }

    /**
     * Remove a previously registered UserSettingsListener.
     * @param listener the listener.
     */
    public void removeUserSettingsListener(UserSettingsListener listener) {
        // Once the last listener is gone the preference listener is unregistered, so later edits
        // are no longer handled until another listener is added.
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            getUserPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Ignores calls that repeat the current value, so each tracked event reflects a real change.
     */
    private void setAllowRotate(boolean allowRotate) {
        if (allowRotate != mAllowRotate) {
            mAllowRotate = allowRotate;
            notifyAllowRotateChanged(allowRotate);
            // Logs the new value as the string "true" or "false" under the "Settings" category.
            TrackingUtil.sendEvent("Settings",
                    "AllowAutoRotate",
                    Boolean.toString(allowRotate),
                    0L);
        }
    }

    private void notifyAllowRotateChanged(boolean allowRotate) {
        for (UserSettingsListener listener : mListeners) {
            listener.onAllowRotateChanged(allowRotate);
        }
    }

    /**
     * Check if the user wants to use the system auto rotate capability.
     *
     * @return true if the user wants to use system auto rotate capabilities.
     */
    public boolean useSystemAutoRotate() {
        return mAllowRotate;
    }

    /**
     * Returns the current icon size mode setting.
     * @return "small" or "default"
     */
    public String getIconMode() {
        return mIconMode;
    }

    /**
     * Unknown modes fall into the default branch and change nothing. A valid new mode updates
     * sizes, clears caches, notifies and tracks, in that order, so listeners redraw with new sizes
     * and no stale cached icons.
     */
    private void setIconMode(String iconMode) {
        // Setting the mode it already has does nothing, so re-saving the same value triggers no
        // cache clear or callback.
        if (!iconMode.equals(mIconMode)) {
            switch (iconMode) {
            case ICON_SIZE_SMALL:
            case ICON_SIZE_DEFAULT:
                mIconMode = iconMode;
                updateIconSizes();
                clearIconCaches();
                notifyIconSizeChanged();
                TrackingUtil.sendEvent("Settings",
                        "IconSizeChanged",
                        iconMode,
                        0L);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs on the main thread from setIconMode and onPostExecute.
     */
    private void notifyIconSizeChanged() {
        IconPack iconPack = mIconPack;
        if (iconPack != null) {
            // The pack is resized to the desktop icon size before listeners run, so a listener
            // calling getIconPack gets icons at the new size.
            mIconPack = iconPack.resize(mIconSize);
        }

        for (UserSettingsListener listener : mListeners) {
            listener.onIconSizeChanged();
        }
    }

    /**
     * Get the icon size for a specific type of icon.
     * @param iconType the type of the icon.
     * @return the size (both width and height) of the icon.
     */
    public int getIconSize(IconType iconType) {
        // ICON_RESOURCE has no case of its own and reaches the default branch with DESKTOP_ICON,
        // returning mIconSize.
        final int size;
        switch (iconType) {
        case APPTRAY_ICON:
            size = mAppTrayIconSize;
            break;
        case STAGE_ICON:
            size = mStageIconSize;
            break;
        case DESKTOP_ICON:
        // Example: in small mode getIconSize(STAGE_ICON) returns small_stage_icon_size pixels,
        // while getIconSize(ICON_RESOURCE) returns small_icon_size pixels.
        default:
            size = mIconSize;
            break;
        }
        return size;
    }

    /**
     * Update the icon size for all icon types according to the
     * icon size mode setting.
     */
    public void updateIconSizes() {
        // Reads the dimensions fresh from resources each time, so the result follows the current
        // configuration rather than the defaults captured in the constructor.
        final Resources res = mContext.getResources();
        switch (mIconMode) {
        case ICON_SIZE_DEFAULT:
            mIconSize = res.getDimensionPixelSize(R.dimen.regular_icon_size);
            mAppTrayIconSize = res.getDimensionPixelSize(R.dimen.apptray_icon_size);
            mStageIconSize = res.getDimensionPixelSize(R.dimen.stage_icon_size);
            break;
        case ICON_SIZE_SMALL:
            mIconSize = res.getDimensionPixelSize(R.dimen.small_icon_size);
            mAppTrayIconSize = res.getDimensionPixelSize(R.dimen.small_apptray_icon_size);
            mStageIconSize = res.getDimensionPixelSize(R.dimen.small_stage_icon_size);
            break;
        // An unrecognized mode leaves the three sizes as they were.
        default:
            break;
        }
    }

    /**
     * Whether automatically packing of desktop items should be done.
     * @return true if auto pack is enabled.
     */
    public boolean isAutoPackItemsEnabled() {
        return mAutoPackItems;
    }

    /**
     * Returns true if the automatic desktop is enabled
     *
     * @return true if automatic desktop is enabled
     */
    public boolean isAutomaticDesktopEnabled() {
        return mAutomaticDesktop;
    }

    /**
     * Get whether the keyboard is automatically shown when entering search apps.
     * @return true if keyboard is configured to automatically show when entering search apps.
     */
    public boolean isKeyboardShownWhenEnteringSearchApps() {
        return mIsKeyboardShownInSearchApps;
    }

    /**
     * Get whether the recommendations are personalized according to user's preferences.
     *
     * @return true if personalize recommendations is enabled otherwise false.
     */
    public boolean shouldPersonalizeRecommendations() {
        return mPersonalizeRecommendations;
    }

    /**
     * Set new value to the personalize recommendations preference.
     *
     * @param personalize new preference value.
     * @param source the source of the change.
     */
    public void setPersonalizeRecommendations(boolean personalize, String source) {
        // Sets the value unconditionally and records the given source; no listener is notified,
        // since the interface has no callback for this setting.
        mPersonalizeRecommendations = personalize;
        HomeSettingsPreferenceManager.updateSourceForPersonalizeRecommendations(
                personalize, source, mContext);
    }

    /**
     * Records "SettingsActivity" as the source before notifying. This holds for every call,
     * including the one from onPostExecute when the loaded value differs from the default.
     */
    private void notifyAutoPackItemsChanged(boolean autoPack) {
        HomeSettingsPreferenceManager.updateSourceForAutoPack(
                "SettingsActivity", mContext);
        for (UserSettingsListener listener : mListeners) {
            listener.onAutoArrangeItemsChanged(autoPack);
        }
    }

    private void notifyAutomaticDesktopModeChanged(boolean newValue) {
        for (UserSettingsListener listener : mListeners) {
            listener.onHomeModeChanged(newValue);
        }
    }

    private void notifyPageTransitionChanged(PageTransition newValue) {
        HomeSettingsPreferenceManager.updateSourceForPageTransition(
                "SettingsActivity", mContext);
        for (final UserSettingsListener listener : mListeners) {
            listener.onPageTransitionChanged(newValue);
        }
    }

    private void notifyOnlineSuggestionsChanged(boolean newValue) {
        HomeSettingsPreferenceManager.updateSourceForOnlineSuggestions(
                "SettingsActivity", mContext);
        for (final UserSettingsListener listener : mListeners) {
            listener.onOnlineSuggestionsStatusChanged(newValue);
        }
    }

    /**
     * Parses an exact constant name and returns the fallback for anything else. Example: "CONVEX"
     * gives CONVEX, "convex" throws IllegalArgumentException and gives the fallback, and null
     * throws NullPointerException and also gives the fallback.
     */
    private PageTransition getValidPageTransitionFromString(final String pageTransitionName,
            final PageTransition defaultPageTransition) {
        PageTransition pageTransition = defaultPageTransition;
        try {
            // Enum.valueOf matches the name exactly, including case, and throws rather than
            // returning null.
            pageTransition = Enum.valueOf(PageTransition.class, pageTransitionName);
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        }
        return pageTransition;
    }

    /**
     * Get the currently set page transition type.
     * @return the page transition type.
     */
    public PageTransition getCurrentPageTransition() {
        return mPageTransition;
    }

    private void notifyIconPackChanged() {
        for (UserSettingsListener listener : mListeners) {
            listener.onIconPackChanged();
        }
    }

    /**
     * Called before the icon size and icon pack notifications, so handlers rebuild icons when
     * listeners next ask for them.
     */
    private void clearIconCaches() {
        for (ResourceHandler handler : mResourceHandlers) {
            handler.clearIconCache();
        }
    }

    /**
     * Get the currently set icon pack.
     * @return the icon pack. Since you must load the icon pack
     *         in order to be able to use it, the return value
     *         might be null.
     */
    public IconPack getIconPack() {
        return mIconPack;
    }

    /**
     * Set the icon pack.
     * @param iconPack the icon pack.
     */
    public void setIconPack(IconPack iconPack) {
        // The field is volatile, so readers on any thread see the new pack at once; the callback
        // is posted to run later on the main thread.
        mIconPack = iconPack;
        // Posting means notifyIconPackChanged runs on the main thread, as the other notify methods
        // do, whichever thread calls setIconPack.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyIconPackChanged();
            }
        });
    }

    /**
     * Check if the provided theme is different from the stored home theme.
     *
     * @param themePackageName the provided theme.
     *
     * @return true if different, otherwise false.
     */
    public boolean hasThemeChanged(String themePackageName) {
        // Example: stored null and argument "x" gives true; stored null and argument null gives
        // false; stored "a" and argument null gives true; stored "a" and argument "a" gives false.
        SharedPreferences pm = getUserPreferences(mContext);
        String currentHomeTheme = pm.getString(KEY_CURRENT_THEME, null);
        return (currentHomeTheme != null && !currentHomeTheme.equals(themePackageName))
                || (currentHomeTheme == null && themePackageName != null);
    }

    /**
     * Get the state of the online suggestions feature in settings.
     *
     * @return true if the feature is on.
     */
    public boolean isOnlineSuggestionsFeatureOn() {
        return mOnlineSuggestionsFeatureOn;
    }

    /**
     * Get the state of the online suggestions.
     *
     * @return true if the online suggestions are enabled.
     */
    public boolean isOnlineSuggestionsEnabled() {
        // Both the feature flag fixed at construction and the user's current toggle must be true.
        return mOnlineSuggestionsFeatureOn && mOnlineSuggestionsOn;
    }
}

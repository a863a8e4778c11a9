/*
 * Shows in one activity either a list of installed icon packs or a preview of one pack's icons for
 * the launchable apps on the device. The screen depends on the icon_pack_package_name extra.
 * Picking a pack in the list swaps in the preview fragment. The preview's OK button, or the list's
 * "no icon pack" row, stores the choice through IconPacksUtility and finishes with RESULT_OK. Both
 * fragments build their Preference rows on an AsyncTask background thread and attach them to the
 * icon_packs_screen on the main thread in onPostExecute. Back from a preview returns to the list
 * unless the activity was launched straight into that preview.
 */
package com.midevo.home.iconpacks;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.util.HomeDebug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Activity used to show the icon pack selection screen, or the preview screen of an icon pack
 * when a package name is passed in the intent extras.
 */
public class IconPacksActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated from saved state, the restored fragment is already in
        // android.R.id.content. Adding a screen only when it is empty keeps a second fragment from
        // being stacked over the restored one.
        Fragment currentFragment = getFragmentManager().findFragmentById(android.R.id.content);
        if (currentFragment == null) {
            String packageName = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                packageName = extras.getString("icon_pack_package_name");
            }
            // A missing or empty extra falls back to the selection list.
            if (!TextUtils.isEmpty(packageName)) {
                showIconPackPreviewScreen(packageName);
            } else {
                showIconPackScreen();
            }
        }
        // The Up arrow is handled in onOptionsItemSelected by routing it to onBackPressed.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showIconPackScreen() {
        IconPacksFragment iconPacksFragment = new IconPacksFragment();
        // The list replaces the content without addToBackStack, so the back stack never holds it;
        // onBackPressed rebuilds it instead of popping.
        getFragmentManager().beginTransaction().replace(android.R.id.content, iconPacksFragment)
                .commit();
    }

    private void showIconPackPreviewScreen(String packageName) {
        IconPacksPreviewFragment iconPacksPreviewFragment = new IconPacksPreviewFragment();
        Bundle arguments = new Bundle();
        // The preview fragment reads this argument in its onCreate only when it has no saved
        // state.
        arguments.putString(IconPacksPreviewFragment.FRAGMENT_ARG_PACKAGE_NAME, packageName);
        iconPacksPreviewFragment.setArguments(arguments);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, iconPacksPreviewFragment)
                .commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before it instantiates a fragment by class name; only the
        // selection list's class name is accepted.
        return IconPacksFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // Up is treated exactly like the back key, so the list and preview routing in
            // onBackPressed applies to both.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default: handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getFragmentManager().findFragmentById(android.R.id.content);
        // From the selection list, back leaves the activity.
        if (currentFragment instanceof IconPacksFragment) {
            super.onBackPressed();
        } else {
            Bundle extras = getIntent().getExtras();
            String packageName = null;
            if (extras != null) {
                packageName = extras.getString("icon_pack_package_name");
            }
            if (packageName != null) {
                // Started directly with a package name, so the preview may have been shown
                // without the IconPacksFragment first.
                super.onBackPressed();
            } else {
                // Show icon pack selection when back-pressing.
                showIconPackScreen();
            }
        }
    }

    /**
     * Does preview of selected icon pack.
     */
    public static class IconPacksPreviewFragment extends PreferenceFragment {

        private static final String LOG_TAG = HomeDebug.makeLogTag(IconPacksPreviewFragment.class);
        /**
         * One key serves both as the fragment argument name and as the saved instance state entry.
         */
        private static final String FRAGMENT_ARG_PACKAGE_NAME = "package_name";

        /**
         * The package of the icon pack being previewed. It is written in onSaveInstanceState, so a
         * recreated fragment previews the same pack.
         */
        private String mPackageName;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Uses the same XML as the selection list; it supplies the icon_packs_screen that
            // populateIconPackPreviewScreen fills.
            addPreferencesFromResource(R.xml.icon_packs_preferences);
            // Saved state takes precedence over the arguments, which are only read on first
            // creation.
            if (savedInstanceState != null) {
                mPackageName = savedInstanceState.getString(FRAGMENT_ARG_PACKAGE_NAME);
            } else {
                mPackageName = getArguments().getString(FRAGMENT_ARG_PACKAGE_NAME);
            }
            populateIconPackPreviewScreen(mPackageName);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(FRAGMENT_ARG_PACKAGE_NAME, mPackageName);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The root view of the PreferenceFragment is cast to LinearLayout so the OK button can
            // be appended below the preference list.
            LinearLayout view = (LinearLayout) super.onCreateView(inflater, container,
                    savedInstanceState);
            if (view != null) {
                final Activity activity = getActivity();
                if (activity != null) {
                    Button applyButton = new Button(activity.getApplicationContext());
                    applyButton.setText(R.string.ok);
                    applyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passing false for iconPackIsFromTheme takes the user-choice path,
                            // which writes current_icon_pack unconditionally. RESULT_OK then tells
                            // the caller that the pack changed.
                            IconPacksUtility.setIconPackPreferences(activity.getApplicationContext(),
                                    mPackageName, false);
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    });
                    view.addView(applyButton);
                }
            }
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            TrackingUtil.setScreen("SettingsIconPackPreview");
        }

        private void populateIconPackPreviewScreen(final String packageName) {
            // Takes the screen that was declared in XML and makes it the fragment's root; the
            // background task's rows are appended to it later.
            final PreferenceScreen screen = (PreferenceScreen) findPreference("icon_packs_screen");
            setPreferenceScreen(screen);

            AsyncTask<Void, Void, List<Preference>> populatePreviewTask =
                    new AsyncTask<Void, Void, List<Preference>>() {
                @Override
                protected List<Preference> doInBackground(Void... params) {
                    ArrayList<Preference> preferences = new ArrayList<Preference>();

                    // The fragment may already be detached when the task runs. A null activity
                    // returns an empty list, so onPostExecute adds nothing.
                    Context context = getActivity();
                    if (context != null) {
                        PackageManager pm = getActivity().getPackageManager();
                        HomeApplication homeApplication = (HomeApplication) context
                                .getApplicationContext();
                        UserSettings userSettings = homeApplication.getUserSettings();
                        // The desktop icon size is used both to load the pack and to pick the
                        // density at which its drawables are fetched.
                        int iconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON);
                        IconPack iconPack = IconPack.load(pm, packageName, iconSize);
                        if (iconPack != null) {
                            Map<ComponentName, String> iconMap = iconPack.getIconMap();
                            if (iconMap != null) {
                                // Only loading known applications
                                int density = IconUtilities.getIconDpi(iconSize);

                                // The icon pack's own Resources are needed to turn the icon map's
                                // resource names into ids. If the package cannot be found, only a
                                // warning is logged and the preview stays empty.
                                Resources res = null;
                                try {
                                    res = pm.getResourcesForApplication(packageName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.w(LOG_TAG, "Error loading icon pack: " + packageName);
                                }
                                if (res != null) {
                                    // Queries every launcher activity on the device. Each one the
                                    // icon map covers by exact ComponentName becomes one preview
                                    // row.
                                    Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                                    launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                                    for (ResolveInfo resolveInfo
                                             : pm.queryIntentActivities(launcherIntent, 0)) {
                                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                                        String activityPackageName = activityInfo.packageName;

                                        // The icon pack's own launcher activities are skipped.
                                        if (!packageName.equals(activityPackageName)) {
                                            ComponentName componentName = new ComponentName(
                                                    activityPackageName, activityInfo.name);
                                            String iconResName = iconMap.get(componentName);
                                            if (iconResName != null) {
                                                // With null type and null package, getIdentifier
                                                // needs a fully qualified name. A result of 0 means
                                                // the name is not in the pack, and that app gets no
                                                // row.
                                                int resId = res.getIdentifier(iconResName,
                                                        null, null);
                                                if (resId != 0) {
                                                    Preference pref = new Preference(context);
                                                    pref.setIcon(res.getDrawableForDensity(resId,
                                                            density, null));
                                                    pref.setTitle(activityInfo.loadLabel(pm));
                                                    preferences.add(pref);
                                                }
                                            }
                                        }
                                    }
                                    // Preference.compareTo compares order and then title. None of
                                    // these rows sets an order, so the list ends up alphabetical
                                    // by app label.
                                    Collections.sort(preferences);

                                    BitmapDrawable defaultPreviewIconDrawable =
                                            generateDefaultPreviewIconDrawable(iconPack, res,
                                                    iconSize);
                                    if (defaultPreviewIconDrawable != null) {
                                        Preference genericIconPref = new Preference(context);
                                        genericIconPref.setIcon(defaultPreviewIconDrawable);
                                        genericIconPref.setTitle(R.string.generic_icon_pack_icon);
                                        // The generic row is inserted at index 0 after sorting, so
                                        // it always heads the preview.
                                        preferences.add(0, genericIconPref);
                                    }
                                }
                            }
                        }
                    }
                    return preferences;
                }

                @Override
                protected void onPostExecute(List<Preference> preferences) {
                    for (Preference preference : preferences) {
                        screen.addPreference(preference);
                    }
                }
            };
            populatePreviewTask.execute();
        }

        private BitmapDrawable generateDefaultPreviewIconDrawable(IconPack iconPack, Resources res,
                int iconSize) {
            BitmapDrawable defaultPreviewIconDrawable;
            // Only packs that support custom icons produce a generic preview icon. For the others
            // this returns null and no generic row is added.
            if (iconPack.supportsCustomIcons()) {
                // A new ARGB_8888 bitmap starts fully transparent. The generic preview therefore
                // shows only what the pack produces for an icon with no content of its own.
                Bitmap emptyBitmap = Bitmap.createBitmap(iconSize, iconSize,
                        Bitmap.Config.ARGB_8888);
                Bitmap defaultPreviewIconBitmap = iconPack.generateIcon(emptyBitmap, iconSize, 0);
                defaultPreviewIconDrawable = new BitmapDrawable(
                        res, defaultPreviewIconBitmap);
            } else {
                defaultPreviewIconDrawable = null;
            }
            return defaultPreviewIconDrawable;
        }
    }

    /**
     * Presents a list of icon packs to select from.
     */
    public static class IconPacksFragment extends PreferenceFragment {

        /**
         * Selects the row of LAUNCHER_INTENT_DATA whose action and category form the icon pack
         * query.
         */
        private int mCurrentLauncherIndex = 0;

        /**
         * Each row holds a display name, an intent action and an intent category. The query reads
         * only columns 1 and 2.
         */
        private static final String[][] LAUNCHER_INTENT_DATA = {
            {
                "Xperia Home",
                "com.sonymobile.home.ICON_PACK",
                Intent.CATEGORY_DEFAULT
            },
            {
                "Apex",
                Intent.ACTION_MAIN,
                "com.anddoes.launcher.THEME"
            },
            {
                "Adw",
                "org.adw.launcher.THEMES",
                Intent.CATEGORY_DEFAULT
            }};

        /**
         * One listener is shared by every icon pack row; it derives the package to preview from
         * the clicked row's key.
         */
        private Preference.OnPreferenceClickListener mPreferenceClickListener;

        private IconPacksPreviewFragment mCurrentPreviewFragment;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.icon_packs_preferences);
            mPreferenceClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mCurrentPreviewFragment = new IconPacksPreviewFragment();
                    Bundle arguments = new Bundle();
                    // The key is the short flattened ComponentName set in populateIconPackScreen.
                    // For example, the key a.b/.C unflattens to package a.b.
                    String packageName = ComponentName.unflattenFromString(
                            preference.getKey()).getPackageName();
                    arguments.putString(IconPacksPreviewFragment.FRAGMENT_ARG_PACKAGE_NAME,
                            packageName);
                    mCurrentPreviewFragment.setArguments(arguments);
                    // Replaces the list without a back stack entry; the activity's onBackPressed
                    // rebuilds the list when the user goes back.
                    getFragmentManager().beginTransaction().replace(android.R.id.content,
                            mCurrentPreviewFragment).commit();
                    return true;
                }
            };
            populateIconPackScreen();
        }

        @Override
        public void onResume() {
            super.onResume();
            TrackingUtil.setScreen("SettingsIconPackSelect");
        }

        private void populateIconPackScreen() {
            final Activity activity = getActivity();
            // Called from onCreate; with no activity attached, nothing is queried and the screen
            // stays empty.
            if (activity != null) {
                final PreferenceScreen screen =
                        (PreferenceScreen) findPreference("icon_packs_screen");
                setPreferenceScreen(screen);

                AsyncTask<Void, Void, List<Preference>> populatePreviewTask =
                        new AsyncTask<Void, Void, List<Preference>>() {
                    @Override
                    protected List<Preference> doInBackground(Void... params) {
                        Intent intent = new Intent(LAUNCHER_INTENT_DATA[mCurrentLauncherIndex][1]);
                        intent.addCategory(LAUNCHER_INTENT_DATA[mCurrentLauncherIndex][2]);
                        PackageManager pm = activity.getPackageManager();
                        List<ResolveInfo> iconPacks = pm.queryIntentActivities(intent, 0);
                        // The active pack is matched by package only, so every activity of that
                        // package gets the "has icon pack" summary.
                        String activeIconPackPackageName =
                                PreferenceManager.getDefaultSharedPreferences(
                                activity.getApplicationContext()).getString(
                                        "current_icon_pack", null);
                        ArrayList<Preference> preferences = new ArrayList<Preference>();
                        for (ResolveInfo info : iconPacks) {
                            CharSequence title = info.loadLabel(pm);
                            boolean activeIconPack =
                                    info.activityInfo.packageName.equals(activeIconPackPackageName);
                            Preference iconPackPreference = new Preference(activity);
                            iconPackPreference.setTitle(title);
                            // The key carries the full ComponentName so the click listener can
                            // recover the package.
                            iconPackPreference.setKey(new ComponentName(info.activityInfo.packageName,
                                    info.activityInfo.name).flattenToShortString());
                            if (activeIconPack) {
                                iconPackPreference.setSummary(R.string.has_icon_pack);
                            }
                            iconPackPreference.setIcon(info.loadIcon(pm));
                            iconPackPreference.setOnPreferenceClickListener(mPreferenceClickListener);
                            preferences.add(iconPackPreference);
                        }
                        // Sorting happens before the "no icon pack" row is inserted at index 0, so
                        // that row always stays first.
                        Collections.sort(preferences);

                        // Add "no icon pack" preference
                        Preference noIconPack = new Preference(activity);
                        noIconPack.setTitle(R.string.no_icon_pack);
                        noIconPack.setSummary(R.string.no_icon_pack_hint);
                        noIconPack.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // A null package on the user-choice path writes null to
                                // current_icon_pack, which removes the active pack.
                                IconPacksUtility.setIconPackPreferences(
                                        activity.getApplicationContext(), null, false);
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                                return true;
                            }
                        });
                        preferences.add(0, noIconPack);

                        return preferences;
                    }

                    @Override
                    protected void onPostExecute(List<Preference> preferences) {
                        for (Preference preference : preferences) {
                            screen.addPreference(preference);
                        }
                    }
                };
                populatePreviewTask.execute();
            }
        }
    }

}

/*
 * Hosts the launcher's settings screen. The activity swaps its content for HomeSettingsFragment
 * and treats the Up button like Back. The fragment inflates the preference XML and removes entries
 * that do not apply to the current desktop mode, the resource flags or the online-suggestion
 * policy. It then fills summaries and drops categories left empty. While resumed it listens for
 * preference changes: turning on personalised recommendations checks a stored privacy flag off the
 * main thread, then either opens the location consent screen or shows a disclaimer dialog whose
 * answer returns through onDialogButtonClicked. A confirmed icon-pack choice or a changed home
 * style finishes the activity.
 */
package com.midevo.home.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.midevo.home.DialogFactory;
import com.midevo.home.HomeApplication;
import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;
import com.midevo.home.desktop.AutomaticDesktopPreferenceManager;
import com.midevo.home.desktop.DesktopModel;
import com.midevo.home.desktop.DesktopPreferenceManager;
import com.midevo.home.desktop.ManualDesktopPreferenceManager;
import com.midevo.home.iconpacks.IconPacksActivity;
import com.midevo.home.permissions.ConfirmationDialog;
import com.midevo.home.permissions.LocationConsentActivity;
import com.midevo.home.search.SearchActivity;
import com.midevo.home.statistics.TrackingUtil;

import java.util.ArrayList;

public class HomeSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replace rather than add: after a configuration change super.onCreate restores the old
        // fragment, and replace swaps it for a new one instead of stacking a second copy.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new HomeSettingsFragment()).commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity checks fragment class names supplied through its launch intent
        // against this method. Only the one fragment this activity shows is accepted; any other
        // name, including null, returns false.
        return HomeSettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The Up button, enabled in the fragment's onCreate, behaves exactly like Back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public static class HomeSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
            HomeDialogFragment.HomeDialogFragmentEventListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Every removal below works on the tree built by this call, so they must run after it.
            addPreferencesFromResource(R.xml.user_settings);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // When the resource flag forces portrait, the rotation toggle is taken off the screen.
            if (getResources().getBoolean(R.bool.portrait_only_mode_enabled_bool)) {
                removePreference(preferenceScreen,
                        "user_settings_allow_auto_rotation");
            }
            Context applicationContext = getActivity().getApplicationContext();
            boolean autoDesktopMode = HomeSettingsPreferenceManager
                    .isAutomaticDesktopMode(applicationContext);
            // The manager type follows the stored mode and decides whether the auto-pack and
            // home-style entries stay. Automatic mode also drops the straight-to-desktop entry.
            DesktopPreferenceManager pm = null;
            if (autoDesktopMode) {
                pm = new AutomaticDesktopPreferenceManager(applicationContext);
                removePreference(preferenceScreen,
                        "user_settings_straight_to_desktop_mode");
            } else {
                pm = new ManualDesktopPreferenceManager(applicationContext);
            }
            if (!pm.allowAutoPackingOfItems()) {
                removePreference(preferenceScreen,
                        "user_settings_auto_pack_desktop_items");
            }
            if (!pm.allowHomeModeMenuSetting()) {
                removePreference(preferenceScreen,
                        "user_settings_desktop_home_screen_style");
            } else {
                // When the home-style entry stays, its summary names the current mode. A click on
                // it opens a dialog through onPreferenceTreeClick rather than editing a stored
                // value directly.
                String desktopModeKey = "user_settings_desktop_home_screen_style";
                Preference prefHomeMode = findPreference(desktopModeKey);
                if (prefHomeMode != null) {
                    if (autoDesktopMode) {
                        prefHomeMode.setSummary(R.string.settings_home_style_summary_automatic);
                    } else {
                        prefHomeMode.setSummary(R.string.settings_home_style_summary_manual);
                    }
                }
            }
            // Both recommendation entries are removed together when online suggestions are not
            // allowed.
            if (!DesktopPreferenceManager.allowOnlineSearchSuggestions(applicationContext)) {
                removePreference(preferenceScreen,
                        "home_settings_app_recommendations");
                removePreference(preferenceScreen,
                        "user_settings_personalize_recommendations");
            }
            enableDeveloperOptions(preferenceScreen);
            // The icon-pack and page-transition keys are used without a null check, so
            // user_settings must contain them and none of the removals above may target them.
            Preference pref = findPreference("user_settings_set_icon_pack");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent setIconPacks = new Intent(getActivity(), IconPacksActivity.class);
                    // Request code 1 is the one matched in onActivityResult.
                    startActivityForResult(setIconPacks, 1);
                    return true;
                }
            });
            // Summaries are filled after pruning. removeEmptyCategories runs last so that a
            // category whose only entries were removed above also disappears; it only checks
            // direct children of the screen.
            initSummary(preferenceScreen);
            removeEmptyCategories(preferenceScreen);
            Preference prefPageTransitions = findPreference("home_settings_page_transition");
            prefPageTransitions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), PageTransitionPreferenceActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            addVersionString();
        }

        private void addVersionString() {
            Preference aboutVersion = findPreference("user_settings_about_version");
            PackageManager packageManager = getActivity().getPackageManager();
            try {
                // A null versionName leaves the summary untouched. If the lookup of the app's own
                // package fails, the summary shows the platform's unknown-name string instead.
                PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getApplication().getPackageName(), 0);
                if (packageInfo != null) {
                    aboutVersion.setSummary(packageInfo.versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                aboutVersion.setSummary(android.R.string.unknownName);
            }
        }

        private void enableDeveloperOptions(PreferenceScreen preferenceScreen) {
        }

        @Override
        public void onResume() {
            super.onResume();
            TrackingUtil.setScreen("Settings");
            // Registration is paired with onPause, so change callbacks arrive only while the
            // fragment is resumed; changes made while paused get no summary update here.
            SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
            if (sp != null) {
                sp.registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
            if (sp != null) {
                sp.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for keys not on this screen. updatePrefSummary ignores
            // anything that is not a ListPreference, so a null does nothing there.
            updatePrefSummary(findPreference(key));
            switch (key) {
                case "user_settings_personalize_recommendations":
                    onOnlineRecommendationsKeyChanged(key);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDialogButtonClicked(int action, Bundle extras) {
            // 2 is the request code passed to ConfirmationDialog.newInstance in
            // showPrivacyDisclaimerDialog. Only the positive button counts as acceptance; any
            // other action declines.
            if (extras.getInt("requestCode") == 2) {
                onPersonalizeRequestFinished(action == DialogInterface.BUTTON_POSITIVE);
            }
        }

        @Override
        public void onDialogFragmentCreated(HomeDialogFragment dialogFragment) {
            // do nothing
        }

        @Override
        public void onDialogFragmentDestroyed(HomeDialogFragment dialogFragment) {
            // do nothing
        }

        /**
         * Declining unchecks the switch, which writes false and fires onSharedPreferenceChanged
         * again. onOnlineRecommendationsKeyChanged then sees the switch unchecked and does
         * nothing, so the disclaimer does not reopen.
         */
        private void onPersonalizeRequestFinished(boolean userAccepted) {
            if (userAccepted) {
                setPrivacyAccepted();
                startLocationActivity();
            } else {
                Preference pref = findPreference("user_settings_personalize_recommendations");
                if (pref instanceof SwitchPreference) {
                    ((SwitchPreference) pref).setChecked(false);
                }
            }
        }

        private void setPrivacyAccepted() {
            // Uses the same store that loadPrivacyStatus reads, so a later opt-in skips the
            // disclaimer and goes straight to location consent.
            SharedPreferences sp = SearchActivity.getPreferences(getActivity());
            sp.edit().putBoolean("is_privacy_accepted", true).apply();
        }

        private void startLocationActivity() {
            Intent startLocationActivity = new Intent(getActivity(),
                    LocationConsentActivity.class);
            startActivity(startLocationActivity);
        }

        private void onOnlineRecommendationsKeyChanged(String key) {
            Preference onlineRecommendationsPref = findPreference(key);
            if (onlineRecommendationsPref instanceof SwitchPreference) {
                // A disabled switch counts as off, so only an enabled, checked switch starts the
                // privacy check.
                boolean isChecked = ((SwitchPreference) onlineRecommendationsPref).isChecked() && onlineRecommendationsPref.isEnabled();
                if (isChecked) {
                    loadPrivacyStatus();
                }
            }
        }

        private void loadPrivacyStatus() {
            // The flag is read on a pool thread, and the result is handled in onPostExecute on the
            // main thread, where starting an activity or showing a dialog has to happen.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    SharedPreferences sp = SearchActivity.getPreferences(getActivity());
                    return sp.getBoolean("is_privacy_accepted", false);
                }
                @Override
                protected void onPostExecute(Boolean isPrivacyAccepted) {
                    if (isPrivacyAccepted) {
                        startLocationActivity();
                    } else {
                        showPrivacyDisclaimerDialog();
                    }
                };
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void showPrivacyDisclaimerDialog() {
            CharSequence message = getText(R.string.personalize_disclaimer_message);
            String title = getString(R.string.personalize_disclaimer_title);
            String positiveText = getString(R.string.personalize_disclaimer_accept);
            String negativeText = getString(R.string.personalize_disclaimer_decline);
            // The dialog gets request code 2, which onDialogButtonClicked looks for in the extras
            // it receives. This fragment is set as the dialog's target.
            ConfirmationDialog dialog = ConfirmationDialog.newInstance(title, message,
                    positiveText, negativeText, 2);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), dialog.getClass().getName());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            /*
             * Finish settings when a new icon pack has been set in
             * IconPacksActivity.
             */
            if (requestCode == 1) {
                onIconPackRequestFinished(resultCode);
            }
        }

        private void onIconPackRequestFinished(int requestCode) {
            // The parameter holds the activity's result code. Only RESULT_OK closes settings, so
            // backing out of the icon-pack screen leaves settings open. getActivity can return
            // null once the fragment is detached.
            if (requestCode == Activity.RESULT_OK) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }

        private void initSummary(Preference p) {
            // Recurses through groups so that only leaf preferences reach updatePrefSummary;
            // groups keep their own summaries.
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    initSummary(pGrp.getPreference(i));
                }
            } else {
                updatePrefSummary(p);
            }
        }

        /**
         * Removes the first preference with this key found under root and reports whether it did.
         * root.findPreference also searches nested groups, but root.removePreference only removes
         * direct children, so a nested match yields false. The loop then retries in each child
         * group until a removal succeeds. Example: for a key inside category C, removal fails at
         * the screen and then succeeds through C.removePreference.
         */
        private boolean removePreference(PreferenceGroup root, String key) {
            boolean removedPref = false;
            Preference toBeRemoved = root.findPreference(key);
            if (toBeRemoved != null) {
                removedPref = root.removePreference(toBeRemoved);
            }
            if (!removedPref) {
                for (int i = 0; i < root.getPreferenceCount() && !removedPref; i++) {
                    Preference component = root.getPreference(i);
                    if (component instanceof PreferenceGroup) {
                        removedPref = removePreference((PreferenceGroup) component, key);
                    }
                }
            }
            return removedPref;
        }

        private void removeEmptyCategories(PreferenceGroup root) {
            // Empty groups are collected first and removed afterwards, because removing inside the
            // index loop would shift later children and skip one.
            ArrayList<Preference> emptyCategories = new ArrayList<Preference>();
            for (int i = 0; i < root.getPreferenceCount(); i++) {
                Preference cat = root.getPreference(i);
                if (cat instanceof PreferenceGroup) {
                    PreferenceGroup category = (PreferenceGroup) cat;
                    if (category.getPreferenceCount() == 0) {
                        emptyCategories.add(category);
                    }
                }
            }
            for (Preference category : emptyCategories) {
                root.removePreference(category);
            }
        }

        private void updatePrefSummary(Preference p) {
            // Only the icon-size list shows its selected entry label as its summary; other lists
            // keep their XML summary. A null entry, when the stored value matches no entry, leaves
            // the summary unchanged.
            if (p instanceof ListPreference) {
                ListPreference lp = (ListPreference) p;
                switch (lp.getKey()) {
                    case "user_settings_icon_size_mode":
                        CharSequence entryValue = lp.getEntry();
                        if (entryValue != null) {
                            p.setSummary(entryValue.toString());
                        }
                        break;
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference) {
            String key = preference.getKey();
            if ("user_settings_desktop_home_screen_style".equals(key)) {
                createHomeModeDialog();
            } else if ("user_settings_license_information".equals(key)) {
                createHomeLicenseDialog();
            }
            // super still runs, so the dialogs opened here come in addition to any default
            // handling, such as an attached intent or a nested screen.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        private void createHomeModeDialog() {
            HomeModeDialogSettingsFragment fragment = new HomeModeDialogSettingsFragment();
            fragment.setEventListener(new HomeDialogFragment.HomeDialogFragmentEventListener() {
                @Override
                public void onDialogButtonClicked(int actionCode, Bundle extras) {
                    // The extras carry selectedValue, which is true for automatic mode; a missing
                    // key reads as manual.
                    if (actionCode == DialogFactory.Action.SET_HOME_STYLE.getActionCode()
                            && extras != null) {
                        Activity activity = getActivity();
                        boolean newModeChoice = extras.getBoolean("selectedValue", false);
                        boolean currentMode = HomeSettingsPreferenceManager.isAutomaticDesktopMode(activity.getApplicationContext());
                        // Nothing happens when the choice equals the stored mode. Otherwise every
                        // model is prepared for the new mode before the mode is saved with source
                        // HomeDialog. The activity then finishes, because onCreate built this
                        // screen for the old mode.
                        if (newModeChoice != currentMode) {
                            prepareModelsForModeChange(newModeChoice);
                            HomeSettingsPreferenceManager.updateAutomaticDesktopSetting(newModeChoice, "HomeDialog", activity.getApplicationContext());
                            activity.finish();
                        }
                    }
                }

                @Override
                public void onDialogFragmentCreated(HomeDialogFragment dialogFragment) {
                    // Do nothing
                }

                @Override
                public void onDialogFragmentDestroyed(HomeDialogFragment dialogFragment) {
                    // Do nothing
                }
            });
            fragment.show(getFragmentManager(), DialogFactory.Action.SET_HOME_STYLE.getTag());
        }

        private void createHomeLicenseDialog() {
            FragmentManager fragmentManager = getFragmentManager();
            String dialogTag = "license_dialog";
            // A license dialog already shown under this tag is not shown again, so repeated clicks
            // do not stack copies. addToBackStack lets Back pop the dialog's transaction.
            Fragment dialogFragment = fragmentManager.findFragmentByTag(dialogTag);
            if (dialogFragment == null) {
                LicenseDialog licenseDialog = new LicenseDialog();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack(null);
                licenseDialog.show(transaction, dialogTag);
            }
        }

        /**
         * Each desktop model held by the application is told about the new mode. Without an
         * attached activity nothing is prepared.
         */
        private void prepareModelsForModeChange(boolean choiceIsAutomodeOn) {
            Activity activity = getActivity();
            if (activity != null) {
                HomeApplication app = (HomeApplication) activity.getApplication();
                for (DesktopModel model : app.getDesktopModels()) {
                    model.prepareToActivateModel(choiceIsAutomodeOn);
                }
            }
        }
    }
}

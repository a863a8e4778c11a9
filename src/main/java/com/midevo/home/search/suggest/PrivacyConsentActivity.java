/*
 * Activity that finishes with RESULT_OK once privacy consent is recorded and otherwise shows a
 * welcome screen and finishes with the user's answer. It first applies the orientation requested
 * by the caller, then reads the stored acceptance flag off the main thread. A stored true finishes
 * at once; otherwise WelcomeScreenFragment is shown and its callback stores acceptance and
 * finishes with OK or CANCELED.
 */
package com.midevo.home.search.suggest;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.midevo.home.permissions.WelcomeScreenFragment;
import com.midevo.home.search.SearchActivity;

public class PrivacyConsentActivity extends Activity
        implements WelcomeScreenFragment.WelcomeScreenListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOrientation();
        loadPrivacyStatus();
    }

    private void initOrientation() {
        // A missing extra falls back to SCREEN_ORIENTATION_UNSPECIFIED.
        int orientation = getIntent().getIntExtra(
                "key_requested_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    private void loadPrivacyStatus() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SharedPreferences prefs = SearchActivity.getPreferences(
                        PrivacyConsentActivity.this);
                // A missing flag reads as false, so a first run always shows the welcome screen.
                return prefs.getBoolean("is_privacy_accepted", false);
            }

            @Override
            protected void onPostExecute(Boolean acceptedCache) {
                getUserConsentIfNecessary(acceptedCache);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getUserConsentIfNecessary(boolean acceptedCache) {
        if (acceptedCache) {
            doFinish(true);
        } else {
            showWelcomeFragment();
        }
    }

    private void showWelcomeFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // The tag lookup keeps a second fragment from being added when one is already attached,
        // such as after the activity is recreated.
        Fragment fragment = fragmentManager.findFragmentByTag(
                WelcomeScreenFragment.class.getName());
        if (fragment == null) {
            WelcomeScreenFragment welcomeScreenFragment = WelcomeScreenFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, welcomeScreenFragment,
                    WelcomeScreenFragment.class.getName());
            transaction.commit();
        }
    }

    private void doFinish(boolean userConsent) {
        int resultCode = userConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        setResult(resultCode);
        finish();
    }

    @Override
    public void onWelcomeScreenFinished(boolean userConsent) {
        if (userConsent) {
            // Declining stores nothing, so the welcome screen is shown again on the next start.
            setPrivacyAccepted();
        }
        doFinish(userConsent);
    }

    private void setPrivacyAccepted() {
        final SharedPreferences prefs = SearchActivity.getPreferences(PrivacyConsentActivity.this);
        // apply writes the flag asynchronously, so finishing right after does not wait for the
        // disk.
        prefs.edit().putBoolean("is_privacy_accepted", true).apply();
    }

}

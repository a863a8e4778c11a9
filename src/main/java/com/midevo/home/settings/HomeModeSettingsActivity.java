/*
 * Activity hosting the home-mode settings layout. On creation it shows an up arrow in the action
 * bar when there is an action bar, and it records the screen name "SettingsHomeMode" for tracking.
 * The up arrow behaves like the back key, and other menu items get the default handling.
 */
package com.midevo.home.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.midevo.home.R;
import com.midevo.home.statistics.TrackingUtil;

public class HomeModeSettingsActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_mode_settings_activity);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TrackingUtil.setScreen("SettingsHomeMode");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up is sent through onBackPressed, so it closes this activity exactly as back does.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

/*
 * Keeps an in-memory copy of the STK flag and two setup menu titles, loaded from and saved to one
 * shared preferences file. read replaces the in-memory values with stored ones, the setters change
 * memory only, and store writes everything back with a synchronous commit. mInitialized records
 * whether read or setValues has run.
 */
package com.midevo.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Manages preferences internally for Home application.
 */
public class ApplicationPreferenceManager {
    private boolean mIsStkUSIMNameDisplayEnabled = true;
    /**
     * One slot per SIM slot index 0 and 1; stored under the title key with the index appended.
     */
    private final String[] mSetUpMenuTitles = new String[2];
    private final Context mContext;
    private boolean mInitialized = false;

    public ApplicationPreferenceManager(Context context) {
        mContext = context;
    }

    /**
     * Reads the preferences from the storage.
     */
    public void read() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "home_application_preferences", Context.MODE_PRIVATE);
        mIsStkUSIMNameDisplayEnabled = prefs.getBoolean(
                "stk_preference", true);
        // A title with no stored key reads as null.
        for (int ix = 0; ix < mSetUpMenuTitles.length; ix++) {
            String setUpMenuTitle = prefs.getString(
                    "stk_preference_set_up_menu_title" + ix, null);
            mSetUpMenuTitles[ix] = setUpMenuTitle;
        }
        mInitialized = true;
    }

    /**
     * Stores the current state of preferences into the storage.
     */
    public void store() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "home_application_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("stk_preference", mIsStkUSIMNameDisplayEnabled);
        for (int ix = 0; ix < mSetUpMenuTitles.length; ix++) {
            edit.putString("stk_preference_set_up_menu_title" + ix, mSetUpMenuTitles[ix]);
        }
        // commit writes synchronously and blocks the caller until the write finishes.
        edit.commit();
    }

    /**
     * @return true if Stk functionality is enabled.
     */
    public boolean isStkEnabled() {
        // Only logs; the in-memory value is still returned, which defaults to true before any
        // read.
        if (!mInitialized) {
            Log.d("Home preferences", "Asking for data but haven't read preferences");
        }
        return mIsStkUSIMNameDisplayEnabled;
    }

    /**
     * @return Stk setup menu title.
     */
    public String getStkSetupMenuTitle(int simSlotIndex) {
        String setupMenuTitle = null;
        // An index outside 0 to 1 returns null rather than throwing.
        if (0 <= simSlotIndex && simSlotIndex < mSetUpMenuTitles.length) {
            setupMenuTitle = mSetUpMenuTitles[simSlotIndex];
        }
        return setupMenuTitle;
    }

    /**
     * @return Stk setup menu titles.
     */
    public String[] getStkSetupMenuTitles() {
        // A new array is returned, so callers cannot change the internal slots through it.
        String[] titles = new String[2];
        for (int ix = 0; ix < titles.length; ix++) {
            titles[ix] = mSetUpMenuTitles[ix];
        }
        return titles;
    }

    /**
     * Updates the Stk setup menu title.
     *
     * @param stkSetupTitle Stk setup menu title to be stored.
     */
    public void setStkSetupMenuTitle(String stkSetupTitle, int simSlotIndex) {
        if (0 <= simSlotIndex && simSlotIndex < mSetUpMenuTitles.length) {
            mSetUpMenuTitles[simSlotIndex] = stkSetupTitle;
        }
    }

    public void setValues(boolean isStkEnabled, String[] setUpMenuTitles) {
        mIsStkUSIMNameDisplayEnabled = isStkEnabled;
        // Only the first two entries are copied; an array shorter than two throws
        // ArrayIndexOutOfBoundsException.
        for (int ix = 0; ix < mSetUpMenuTitles.length; ix++) {
            mSetUpMenuTitles[ix] = setUpMenuTitles[ix];
        }
        mInitialized = true;
    }

}

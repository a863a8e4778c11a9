/*
 * Checks the sort rules without starting home. The first check runs four modes through the sort
 * dialog's stored radio index and back, and expects WORK to be rejected with
 * IllegalArgumentException. The second check follows the "changed by" marker. It reads "Default"
 * after a plain read and store, "SortAppsList" after the user picks a mode, and "Default" again
 * after a customization stores one. An unreadable stored sort_order must read back as OWN_ORDER.
 */
package com.midevo.home.apptray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.midevo.home.apptray.AppTrayPreferenceManager.SortMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sorting rules: the dialog's list follows the labels; who changed the order is kept. */
@RunWith(RobolectricTestRunner.class)
public class AppTraySortRulesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void dialogIndexFollowsTheLabels() {
        for (SortMode mode : new SortMode[] {SortMode.ALPHABETICAL, SortMode.MOST_USED,
                SortMode.RECENTLY_INSTALLED, SortMode.OWN_ORDER}) {
            int index = AppTraySortModeDialogFragment.newInstance(mode, mContext).getArguments()
                    .getInt("selectedRadioButtonIndex");
            // Round trip: the index stored by newInstance must convert back to the same mode.
            assertEquals(mode, AppTraySortModeDialogFragment.convertIndexToSortMode(index, mContext));
        }
        try {
            AppTraySortModeDialogFragment.newInstance(SortMode.WORK, mContext);
            fail("the work mode has no entry");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sortOrderChangedByUserOrCustomization() {
        SharedPreferences sp = mContext.getSharedPreferences("apptray", 0);
        AppTrayPreferenceManager preferences = new AppTrayPreferenceManager(mContext);
        preferences.read();
        // Storing the values just read, unchanged, must leave the marker at "Default".
        preferences.store();
        assertEquals("Default", AppTrayPreferenceManager.readSortOrderChangedBySync(mContext));

        preferences.setSortMode(SortMode.MOST_USED);
        preferences.store();
        assertEquals("SortAppsList", AppTrayPreferenceManager.readSortOrderChangedBySync(mContext));
        AppTrayPreferenceManager.storeCustomizationSortOrderSync(mContext, SortMode.ALPHABETICAL);
        assertEquals("Default", AppTrayPreferenceManager.readSortOrderChangedBySync(mContext));

        // An unreadable stored order falls back to own order.
        sp.edit().putString("sort_order", "bogus").commit();
        preferences.read();
        assertEquals(SortMode.OWN_ORDER, preferences.getSortMode());
    }
}

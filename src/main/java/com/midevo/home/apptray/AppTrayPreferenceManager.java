/*
 * Keeps the app tray sort mode and the flag for sorting own order alphabetically in memory, behind
 * one lock, and saves them in the "apptray" shared preferences. read() loads both values, and the
 * setters raise a dirty flag only when a value really changes. store() writes only when that flag
 * was raised, and raises it again if the commit fails. Static helpers read or write the stored
 * sort mode without an instance. Every sort mode write goes through updateSortOrder, which also
 * records under a separate key whether the current order came from customization ("Default") or
 * from the sort list ("SortAppsList").
 */
package com.midevo.home.apptray;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.midevo.home.R;

public class AppTrayPreferenceManager {

    private static final String SORT_ORDER_KEY = "sort_order";
    /**
     * Holds either "Default" or "SortAppsList". When the key is absent, getSortOrderChangedBy
     * reports "Default".
     */
    private static final String SORT_ORDER_CHANGED_BY_KEY = "sort_order_changed_by";
    private static final String IS_OWN_ORDER_SORTED_ALPHABETICALLY = "preference_apptray_should_own_order_be_sorted_alphabetically";

    /**
     * Each constant carries the text saved in preferences, for example OWN_ORDER is saved as
     * "free". getSortMode maps that text back and throws for unknown text; null also throws,
     * because no equals call matches it.
     */
    public static enum SortMode {
        ALPHABETICAL("alpha"),
        MOST_USED("most-used"),
        RECENTLY_INSTALLED("recent-inst"),
        OWN_ORDER("free"),
        WORK("work");

        private final String mText;

        private SortMode(String text) {
            mText = text;
        }

        public String getString() {
            return mText;
        }

        public static SortMode getSortMode(String text) throws IllegalArgumentException {
            SortMode[] sortOrders = values();
            for (SortMode sortMode : sortOrders) {
                if (sortMode.getString().equals(text)) {
                    return sortMode;
                }
            }
            throw new IllegalArgumentException("Not a valid sort mode");
        }
    }

    /**
     * Used when nothing is stored yet and when the stored text does not parse.
     */
    private static final SortMode DEFAULT_SORT_MODE = SortMode.OWN_ORDER;

    private final Context mContext;
    private SortMode mSortMode = DEFAULT_SORT_MODE;
    private final Object mPreferenceLock = new Object();
    /**
     * Starts true, so the first store() writes both values even if no setter was ever called.
     */
    private boolean mHasChanged = true;
    private boolean mShouldOwnOrderBeSortedAlphabetically = false;

    public AppTrayPreferenceManager(Context context) {
        mContext = context;
    }

    /**
     * A stored value that is not a valid sort mode is logged and replaced by OWN_ORDER. When the
     * flag key is absent, its value comes from a boolean resource. Reading does not touch
     * mHasChanged.
     */
    public void read() {
        SharedPreferences sp = mContext.getSharedPreferences("apptray", Context.MODE_PRIVATE);

        // Get sort mode
        SortMode sortMode = DEFAULT_SORT_MODE;
        String value = sp.getString(SORT_ORDER_KEY, null);
        if (value != null) {
            try {
                sortMode = SortMode.getSortMode(value);
            } catch (IllegalArgumentException e) {
                Log.e("AppTrayPrefsManager", "Couldn't convert sort order preference");
            }
        }

        synchronized (mPreferenceLock) {
            mSortMode = sortMode;
            mShouldOwnOrderBeSortedAlphabetically = sp.getBoolean(
                    IS_OWN_ORDER_SORTED_ALPHABETICALLY,
                    mContext.getResources().getBoolean(R.bool.should_free_view_be_sorted));
        }
    }

    public void store() {
        boolean hasChanged;
        // The dirty flag is taken and cleared under the lock before writing. A setter call made
        // during the commit raises it again, so the next store() writes the newer values.
        synchronized (mPreferenceLock) {
            hasChanged = mHasChanged;
            mHasChanged = false;
        }
        if (hasChanged) {
            final SharedPreferences sp = mContext.getSharedPreferences("apptray", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // Mode and flag are read under one lock hold, so the saved pair belongs to the same
            // moment.
            synchronized (mPreferenceLock) {
                // Store sort mode
                updateSortOrder(sp, editor, mSortMode.getString(), false);

                // Store whether own order is sorted alphabetically
                editor.putBoolean(
                        IS_OWN_ORDER_SORTED_ALPHABETICALLY,
                        mShouldOwnOrderBeSortedAlphabetically);
            }
            // commit() writes synchronously and returns false on failure. The flag is then raised
            // again so a later store() retries.
            boolean success = editor.commit();

            if (!success) {
                synchronized (mPreferenceLock) {
                    mHasChanged = true;
                }
            }
        }
    }

    public SortMode getSortMode() {
        synchronized (mPreferenceLock) {
            return mSortMode;
        }
    }

    public void setSortMode(SortMode sortMode) {
        synchronized (mPreferenceLock) {
            if (sortMode != mSortMode) {
                mHasChanged = true;
            }
            mSortMode = sortMode;
        }
    }

    public boolean shouldOwnOrderBeSortedAlphabetically() {
        synchronized (mPreferenceLock) {
            return mShouldOwnOrderBeSortedAlphabetically;
        }
    }

    public void setShouldOwnOrderBeSortedAlphabetically(boolean shouldOwnOrderBeSortedAlphabetically) {
        synchronized (mPreferenceLock) {
            if (shouldOwnOrderBeSortedAlphabetically != mShouldOwnOrderBeSortedAlphabetically) {
                mHasChanged = true;
            }
            mShouldOwnOrderBeSortedAlphabetically = shouldOwnOrderBeSortedAlphabetically;
        }
    }

    public static SortMode readSortOrderSync(Context context) {
        SortMode sortMode;

        SharedPreferences sp = context.getSharedPreferences("apptray", Context.MODE_PRIVATE);
        String value = sp.getString(SORT_ORDER_KEY, null);

        if (value != null) {
            // Get sort mode
            sortMode = DEFAULT_SORT_MODE;
            try {
                sortMode = SortMode.getSortMode(value);
            } catch (IllegalArgumentException e) {
                Log.e("AppTrayPrefsManager", "Couldn't convert sort order preference");
            }
        } else {
            sortMode = DEFAULT_SORT_MODE;
        }

        return sortMode;
    }

    public static String readSortOrderChangedBySync(Context context) {
        final SharedPreferences sp = context.getSharedPreferences("apptray", Context.MODE_PRIVATE);
        return getSortOrderChangedBy(sp);
    }

    /**
     * Passes isCustomizationSet as true, so the changed-by key is reset to "Default" unless it
     * already reads that way.
     */
    public static boolean storeCustomizationSortOrderSync(Context context, SortMode sortMode) {
        final SharedPreferences sp = context.getSharedPreferences("apptray", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        updateSortOrder(sp, editor, sortMode.getString(), true);

        return editor.commit();
    }

    /**
     * Removes every key in the "apptray" file, including changed-by, which then reads as "Default"
     * again.
     */
    public static void clearPreferences(Context context) {
        final SharedPreferences sp = context.getSharedPreferences("apptray", Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    private static void updateSortOrder(SharedPreferences sp, SharedPreferences.Editor editor, String sortOrder, boolean isCustomizationSet) {
        // Update who changed the sort order
        updateSortOrderChangedBy(sp, editor, sortOrder, isCustomizationSet);

        editor.putString(SORT_ORDER_KEY, sortOrder);
    }

    private static void updateSortOrderChangedBy(SharedPreferences sp, SharedPreferences.Editor editor, String newSortOrder, boolean isCustomizationSet) {
        // Both old values come from what is already committed, not from pending editor changes. A
        // missing mode counts as "free".
        String oldSortOrder = sp.getString(SORT_ORDER_KEY, DEFAULT_SORT_MODE.getString());
        String oldSortOrderChangedBy = getSortOrderChangedBy(sp);

        // Example: stored "free", changed-by "Default", and store() writes "alpha", so changed-by
        // becomes "SortAppsList". Later non-customization writes leave "SortAppsList" in place,
        // and writing the same mode changes nothing.
        if (!isCustomizationSet    // If the sort order is not set by customization
                && !oldSortOrder.equals(newSortOrder)    // And it differs from the currently stored sort order
                && "Default".equals(oldSortOrderChangedBy)) { // And the stored sort order was the default one
            // Specify that the sort order is now changed from the sort apps list
            editor.putString(SORT_ORDER_CHANGED_BY_KEY, "SortAppsList");

        } else if (isCustomizationSet    // If the sort order is set by customization
                && !"Default".equals(oldSortOrderChangedBy)) { // And the stored sort order wasn't the default one
            // Specify that the sort order is now the default one
            editor.putString(SORT_ORDER_CHANGED_BY_KEY, "Default");
        }
    }

    /**
     * Returns who changed the sort order, "Default" if nothing is stored.
     */
    private static String getSortOrderChangedBy(SharedPreferences sp) {
        return sp.getString(SORT_ORDER_CHANGED_BY_KEY, "Default");
    }
}

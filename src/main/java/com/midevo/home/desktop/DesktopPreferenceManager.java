/*
 * Keeps three desktop settings in memory: the number of pages, the home page id and the leftmost
 * page id. read loads them from a SharedPreferences file whose name comes from the subclass,
 * falling back to subclass defaults. Setters mark a shared dirty flag only when a value actually
 * changes. store writes all three values only when that flag is set or a write is forced. Until
 * read is called, every getter returns 0.
 */
package com.midevo.home.desktop;

import android.content.Context;
import android.content.SharedPreferences;

import com.midevo.home.R;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DesktopPreferenceManager implements DesktopPreferences {

    protected final Context mContext;
    private final AtomicBoolean mChanged = new AtomicBoolean(false);

    private int mNumberOfPages;
    private int mHomePageId;
    private int mLeftmostPageId;

    public DesktopPreferenceManager(Context context) {
        mContext = context;
    }

    public void read() {
        int numberOfPages = getDefaultNbrOfPages();
        int homePageId = getDefaultHomePage();

        SharedPreferences prefs = getSharedPreferences();
        mNumberOfPages = prefs.getInt(
                "desktop_number_of_pages", numberOfPages);
        mHomePageId = prefs.getInt("desktop_home_page", homePageId);
        // The leftmost page defaults to 0 when no value is stored, unlike the other two, whose
        // defaults come from the subclass.
        mLeftmostPageId = prefs.getInt("desktop_left_most_page", 0);
    }

    public void store() {
        store(false);
    }

    public void store(boolean now) {
        // getAndSet is always evaluated, even when now is true, so a forced write also clears the
        // flag. A setter that runs during the write sets the flag again, so the next store writes
        // again.
        if (mChanged.getAndSet(false) || now) {
            SharedPreferences prefs = getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("desktop_home_page", mHomePageId);
            editor.putInt("desktop_left_most_page", mLeftmostPageId);
            editor.putInt("desktop_number_of_pages", mNumberOfPages);
            if (!editor.commit()) {
                // A failed commit sets the flag again so a later store retries the write.
                mChanged.set(true);
            }
        }
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public void setNumberOfPages(int pages) {
        // The OR keeps a pending change marked, so setting a value back to what it was does not
        // clear the flag.
        mChanged.set(mChanged.get() | (mNumberOfPages != pages));
        mNumberOfPages = pages;
    }

    public int getLeftPageId() {
        return mLeftmostPageId;
    }

    public int getRightPageId() {
        // Page ids are treated as contiguous, e.g. leftmost 2 with 5 pages gives a rightmost id of
        // 6.
        return mLeftmostPageId + mNumberOfPages - 1;
    }

    public void setLeftPageId(int pageId) {
        mChanged.set(mChanged.get() | (mLeftmostPageId != pageId));
        mLeftmostPageId = pageId;
    }

    public int getHomePageId() {
        return mHomePageId;
    }

    public void setHomePageId(int homePageId) {
        mChanged.set(mChanged.get() | (mHomePageId != homePageId));
        mHomePageId = homePageId;
    }

    protected SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(getSharedPreferencesKey(), Context.MODE_PRIVATE);
    }

    protected abstract String getSharedPreferencesKey();

    protected abstract int getMaxNumberOfPages();

    public abstract int getDefaultNbrOfPages();

    public abstract int getDefaultHomePage();

    public boolean allowHomeModeMenuSetting() {
        return mContext.getResources().getBoolean(
                R.bool.allow_home_mode_menu_setting);
    }

    /**
     * @param context context
     * @return whether online search suggestions are allowed
     */
    public static boolean allowOnlineSearchSuggestions(Context context) {
        return context.getResources().getBoolean(
                R.bool.allow_online_search_suggestions);
    }

    /**
     * Clears all stored desktop preferences.
     */
    public void clearAll() {
        SharedPreferences prefs = getSharedPreferences();
        // Only the stored file is cleared. The in-memory values and the dirty flag stay as they
        // were, so store(true) would write them back.
        prefs.edit().clear().commit();
    }
}

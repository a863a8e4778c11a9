/*
 * Registers a fake activity for the global search action with the default category, then starts
 * the home screen with ShadowGlobalSearchManager and sends a Search key down and up. After the
 * home screen runs, the next started activity must be that fake activity with the global search
 * action. Its app data bundle must carry the source launcher-search.
 */
package com.midevo.home.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.midevo.home.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The Search key starts the system's global search with the app's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGlobalSearchManager.class)
public class GlobalSearchTest {

    @Test
    public void searchKeyStartsGlobalSearch() throws Exception {
        ComponentName searchApp = new ComponentName("com.example.search", "com.example.search.Search");
        IntentFilter filter = new IntentFilter(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        // Implicit activity starts only match filters that include CATEGORY_DEFAULT, so without it
        // the search activity would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(searchApp);
        pm.addIntentFilterForActivity(searchApp, filter);
        HomeScreen home = HomeScreen.start();
        // Both the down and the up event are sent, as a real key press does; the run afterwards
        // lets any posted start happen.
        home.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        home.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        home.run(100);
        Intent started = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(searchApp, started.getComponent());
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, started.getAction());
        assertEquals("launcher-search",
                started.getBundleExtra(SearchManager.APP_DATA).getString("source"));
    }
}

/*
 * Drives a search opened from the home screen with privacy already accepted and personalized
 * recommendations switched on, refuses location, and then reads the search grid's row types. The
 * preferences written first decide which screens SearchActivity starts. waitFor runs the main
 * looper between checks so that background work can finish. The expected rows are a local heading,
 * four local results and an online heading with nothing after it.
 */
package com.midevo.home.search.suggest;

import static com.midevo.home.search.suggest.OnlineSearchOn.nextStarted;
import static com.midevo.home.search.suggest.OnlineSearchOn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midevo.home.HomeApplication;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.permissions.LocationConsentActivity;
import com.midevo.home.search.SearchActivity;
import com.midevo.home.search.entry.SearchEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Personalized online suggestions with no network: the ad stand-in has no ad, the cache is
 * empty, location is refused, the server is not reached (its host stays hidden); the online list
 * stays empty and the local suggestions are still shown.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSuggestionsTest {

    @Test
    public void onlineSuggestionsWithoutNetwork() throws Exception {
        HomeScreen home = HomeScreen.start();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both flags are stored before anything below reads them.
        SearchActivity.getPreferences(app).edit().putBoolean("is_privacy_accepted", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("user_settings_personalize_recommendations", true).commit();
        // Waits until the app's user settings report personalization on, so the search below
        // starts personalized instead of racing the preference change.
        waitFor(((HomeApplication) app).getUserSettings()::shouldPersonalizeRecommendations);

        // A downward fling from y 300 to y 900 makes the home screen start the search for a
        // result; the started intent is then replayed into a SearchActivity built here.
        home.fling(360, 300, 360, 900);
        ShadowActivity.IntentForResult started =
                shadowOf(home.activity).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent)
                .setup().visible().get();
        View progress = search.findViewById(R.id.progress_bar);
        // The progress bar is already showing while the location request is still unanswered.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // With personalization on, the search first starts LocationConsentActivity for a result.
        ShadowActivity.IntentForResult location = nextStarted(search);
        assertEquals(LocationConsentActivity.class.getName(),
                location.intent.getComponent().getClassName());
        // Refusing location is modelled by handing RESULT_CANCELED back for that request.
        shadowOf(search).receiveResult(location.intent, Activity.RESULT_CANCELED, null);
        // The progress bar goes away once the online load has ended with nothing.
        waitFor(() -> progress.getVisibility() == View.GONE);

        RecyclerView grid = search.findViewById(R.id.search_grid_view);
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // getItemViewType returns an ordinal of SearchEntry.Type, so values() maps it back to
            // a name; each name is followed by a space, which is why the expected string ends in
            // one.
            types.append(SearchEntry.Type.values()[grid.getAdapter().getItemViewType(i)]).append(' ');
        }
        assertEquals("LOCAL_HEADING LOCAL_SEARCH_RESULT LOCAL_SEARCH_RESULT LOCAL_SEARCH_RESULT "
                + "LOCAL_SEARCH_RESULT ONLINE_HEADING ", types.toString());
    }
}

/*
 * Opens search with a downward fling on the desktop and follows one session. The welcome screen is
 * answered by hand, then the grid is read after each change to the text. Empty text lists the
 * local apps between two headings, and a query that matches nothing leaves only the store entry.
 * Typing cam completes to Camera, and clicking it returns a LAUNCH_ITEM result that the home
 * screen turns into a camera launch. Opening search again from the app tray puts Camera first.
 */
package com.midevo.home.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A down swipe on the desktop opens the search; the recent apps, a query, the Google Play
 * entry, and the app found is launched by the home screen. The app tray's search button opens it
 * too, with the launched app now first.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void searchAppsAndLaunchOne() throws Exception {
        HomeScreen home = HomeScreen.start();
        // A fling from y 300 down to y 900 at the same x is the downward swipe; it starts search
        // for a result, which is later handed back to the home screen.
        home.fling(360, 300, 360, 900);
        ShadowActivity.IntentForResult started =
                shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        SearchActivity search = open(started.intent);
        // The first search shows the welcome screen, answered no.
        ShadowActivity first = shadowOf(search);
        // Waits until the welcome screen has been started, then cancels it as a no.
        home.runUntil(() -> first.peekNextStartedActivityForResult() != null);
        first.receiveResult(first.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        RecyclerView grid = search.findViewById(R.id.search_grid_view);
        // With empty text, the grid shows the local heading, the apps and the online heading, and
        // no store entry.
        assertEquals("LOCAL_HEADING|Phone|Contacts|Camera|Settings|ONLINE_HEADING|", labels(grid));

        EditText edit = search.findViewById(R.id.search_edit_text);
        edit.setText("xyz");
        assertEquals("SEARCH_ON_GOOGLE_PLAY_BUTTON|", labels(grid));
        // Position 0 is the store entry, and clicking it starts a market search URI that carries
        // the query.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("market://search?q=xyz&c=apps",
                shadowOf(search).getNextStartedActivity().getDataString());
        edit.setText("");
        assertEquals("LOCAL_HEADING|Phone|Contacts|Camera|Settings|ONLINE_HEADING|", labels(grid));

        edit.setText("cam");
        assertEquals("Camera", edit.getText().toString()); // auto-completed
        // Only Camera matches cam, and the store entry follows it.
        assertEquals("Camera|SEARCH_ON_GOOGLE_PLAY_BUTTON|", labels(grid));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("com.midevo.home.search.intent.action.LAUNCH_ITEM", result.getAction());
        // The result is handed to the home screen by hand, under the intent that started search.
        shadowOf(home.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        home.run(500);
        assertEquals("com.android.camera2",
                shadowOf(home.activity).getNextStartedActivity().getComponent().getPackageName());

        home.tap(home.find("AppTrayButton"));
        home.tap(home.findById(R.id.apptray_action_bar_search));
        home.run(500);
        started = shadowOf(home.activity).getNextStartedActivityForResult();
        search = open(started.intent);
        // Camera now comes ahead of Phone and Contacts, since it was the app just launched.
        assertEquals("LOCAL_HEADING|Camera|Phone|Contacts|Settings|ONLINE_HEADING|",
                labels((RecyclerView) search.findViewById(R.id.search_grid_view)));
    }

    private static SearchActivity open(Intent intent) {
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().visible().get();
    }

    /** The entries shown: the label of each app, the type of each other entry. */
    private static String labels(RecyclerView grid) {
        // Idles the main looper for 500 ms, so the adapter reflects the latest text before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        StringBuilder b = new StringBuilder();
        SearchAdapter adapter = (SearchAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Local entries are named by their label and all others by their type, which is why
            // the headings and the store entry appear as type names.
            boolean local = adapter.isLocalSearchEntry(i);
            b.append(local ? adapter.mSearchEntries.get(i).getLabel()
                    : adapter.mSearchEntries.get(i).getType()).append('|');
        }
        return b.toString();
    }
}

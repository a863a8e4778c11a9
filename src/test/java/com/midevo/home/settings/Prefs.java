package com.midevo.home.settings;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A finger on a preference screen: the row of a preference tapped in the fragment's list. */
public final class Prefs {

    private Prefs() {
    }

    public static PreferenceFragment fragment(Activity activity) {
        // The preference fragment sits in the activity's content view.
        return (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** Taps the row that shows the preference with this key. */
    public static void tap(PreferenceFragment fragment, String key) {
        tap(fragment, fragment.findPreference(key));
    }

    public static void tap(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The match is by identity, since the adapter's items are the preference objects
            // themselves.
            if (adapter.getItem(i) == preference) {
                // List children are counted from the first visible row. A row off screen has no
                // child, so the adapter makes a view for the click.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row != null ? row : adapter.getView(i, null, list), i,
                        adapter.getItemId(i));
                return;
            }
        }
        // A key with no row, including an unknown key, fails here.
        throw new AssertionError("no row for " + preference);
    }
}

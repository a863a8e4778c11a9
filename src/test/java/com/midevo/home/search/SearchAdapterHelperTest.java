package com.midevo.home.search;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.midevo.home.search.entry.LocalSearchEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The search's matching rules: case and diacritics, word starts, and the order of the results. */
@RunWith(RobolectricTestRunner.class)
public class SearchAdapterHelperTest {

    @Test
    public void matchesIgnoringDiacriticsAndOrdersByPriorityThenLabel() {
        // The query reads the helper's static map, so the six labels are put into it directly,
        // each keyed by its index.
        SparseArray<LocalSearchEntry> stored =
                ReflectionHelpers.getStaticField(SearchAdapterHelper.class, "sModelMap");
        // "Maps" holds no "cafe" in any form and is the only label left out of the five expected.
        String[] labels = {"Maps", "Mobile Cafe", "Mobile Café", "Cafeteria", "Cafe Bar", "Café Maps"};
        for (int i = 0; i < labels.length; i++) {
            stored.put(i, new LocalSearchEntry(i, null, labels[i], null, null));
        }
        List<String> found = new ArrayList<>();
        // An upper-case query with an accent still matches both "Cafe" and "Café".
        for (LocalSearchEntry entry : SearchAdapterHelper.getSearchEntriesFromQuery("CAFÉ")) {
            found.add(entry.getLabel());
        }
        // The label's start as typed, then without diacritics, then a later word's start.
        assertEquals(List.of("Café Maps", "Cafe Bar", "Cafeteria", "Mobile Café", "Mobile Cafe"),
                found);
    }
}

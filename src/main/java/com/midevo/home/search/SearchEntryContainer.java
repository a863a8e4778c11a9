/*
 * Keeps search entries in display order alongside a map from each suggestion entry's package name
 * to its index in that order, so getPosition finds a package without scanning. Every mutator keeps
 * those indices in step with the list: appends record the new index, insertion shifts indices at
 * or after the insert point first, and removeTypes remaps all indices through an old-to-new table.
 * Reads select entries by type or by exact class.
 */
package com.midevo.home.search;

import com.midevo.home.search.entry.LocalSearchEntry;
import com.midevo.home.search.entry.SearchEntry;
import com.midevo.home.search.entry.SuggestionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Specialized class which makes it possible to store suggestions and make queries into it.
 */
public class SearchEntryContainer {

    private final ArrayList<SearchEntry> mEntries;

    // Map that maps a package name to suggestion position
    private final Map<String, Integer> mPackageMap;

    public SearchEntryContainer() {
        mEntries = new ArrayList<SearchEntry>();
        mPackageMap = new HashMap<String, Integer>();
    }

    public void clear() {
        mEntries.clear();
        mPackageMap.clear();
    }

    /**
     * Returns the earliest LOCAL_SEARCH_RESULT entry, or null if there is none; the type alone
     * justifies the cast.
     */
    public LocalSearchEntry getFirstLocalSearchEntry() {
        LocalSearchEntry entry = null;
        for (SearchEntry currEntry : mEntries) {
            if (currEntry.getType() == SearchEntry.Type.LOCAL_SEARCH_RESULT) {
                entry = (LocalSearchEntry) currEntry;
                break;
            }
        }
        return entry;
    }

    public SearchEntry get(int index) {
        return mEntries.get(index);
    }

    /**
     * Matches the exact runtime class, so instances of subclasses of type are skipped.
     */
    public <T extends SearchEntry> ArrayList<T> get(Class<T> type) {
        ArrayList<T> entries = new ArrayList<T>();
        for (SearchEntry entry : mEntries) {
            if (entry.getClass().equals(type)) {
                entries.add(type.cast(entry));
            }
        }
        return entries;
    }

    /**
     * Indices are recorded only after all entries are appended, each one via indexOf, which finds
     * the first equal entry in the list.
     */
    public <T extends SearchEntry> void addAll(List<T> entries) {
        mEntries.addAll(entries);
        for (T entry : entries) {
            updatePackageMap(entry);
        }
    }

    /**
     * Only SuggestionEntry instances are indexed; a package name that is seen again keeps the
     * newer index.
     */
    private void updatePackageMap(SearchEntry entry) {
        if (entry instanceof SuggestionEntry) {
            SuggestionEntry onlineEntry = (SuggestionEntry) entry;
            mPackageMap.put(onlineEntry.getPackageName(), mEntries.indexOf(entry));
        }
    }

    public int getCount() {
        return mEntries.size();
    }

    public void add(SearchEntry entry) {
        mEntries.add(entry);
        updatePackageMap(entry);
    }

    /**
     * Shifting before recording keeps the new entry's own index unshifted; for example, inserting
     * at 0 moves a package mapped to 2 to 3.
     */
    public void add(int index, SearchEntry entry) {
        mEntries.add(index, entry);
        for (Map.Entry<String, Integer> mapEntry : mPackageMap.entrySet()) {
            if (mapEntry.getValue() >= index) {
                mapEntry.setValue(mapEntry.getValue() + 1);
            }
        }
        updatePackageMap(entry);
    }

    /**
     * Returns -1 when no suggestion entry has this package name.
     */
    public int getPosition(String packageName) {
        int position = -1;
        Integer receivedPosition = mPackageMap.get(packageName);
        if (receivedPosition != null) {
            position = receivedPosition.intValue();
        }
        return position;
    }

    public boolean contains(SearchEntry.Type type) {
        boolean contains = false;
        for (SearchEntry entry : mEntries) {
            if (type == entry.getType()) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Removes every entry whose type is in types. The package map is updated to the new positions.
     */
    public void removeTypes(SearchEntry.Type... types) {
        // Example: removing LOCAL_SEARCH_RESULT from [local, suggestion for p, suggestion for q]
        // gives newPositions [-1, 0, 1], so p goes from 1 to 0 and q from 2 to 1; packages whose
        // entry maps to -1 are dropped. Every map value must be a valid old index for this lookup
        // to work.
        final List<SearchEntry.Type> typeList = Arrays.asList(types);
        final Iterator<SearchEntry> iterator = mEntries.iterator();
        final int[] newPositions = new int[mEntries.size()];
        int oldPosition = 0;
        int newPosition = 0;
        while (iterator.hasNext()) {
            SearchEntry entry = iterator.next();
            if (typeList.contains(entry.getType())) {
                iterator.remove();
                newPositions[oldPosition++] = -1;
            } else {
                newPositions[oldPosition++] = newPosition++;
            }
        }
        final Iterator<Map.Entry<String, Integer>> mapIterator = mPackageMap.entrySet().iterator();
        while (mapIterator.hasNext()) {
            Map.Entry<String, Integer> mapEntry = mapIterator.next();
            int position = newPositions[mapEntry.getValue()];
            if (position < 0) {
                mapIterator.remove();
            } else {
                mapEntry.setValue(position);
            }
        }
    }
}

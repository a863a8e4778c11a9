package com.midevo.home.search.entry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps a search suggestion for presentation in a view.
 */
public abstract class SearchEntry {

    /**
     * The counter is shared by all entries, so ids are unique for each process run but not stable
     * across runs.
     */
    private static AtomicLong sIdGenerator = new AtomicLong();

    private final Type mType;
    private final long mUniqueId;
    private String mLabel;

    public enum Type {
        LOCAL_HEADING,
        LOCAL_SEARCH_RESULT,
        ONLINE_HEADING,
        PROMOTED_SEARCH_RESULT,
        ONLINE_SEARCH_RESULT,
        SEARCH_ON_GOOGLE_PLAY_BUTTON
    }

    /**
     * Construct a new SearchEntry of the provided type and with the provided label.
     *
     * @param type The type of the entry.
     * @param label A title to use for presentation.
     */
    public SearchEntry(Type type, String label) {
        mType = type;
        mLabel = label;
        // incrementAndGet makes the first id 1, and it stays unique even when entries are created
        // on several threads.
        mUniqueId = sIdGenerator.incrementAndGet();
    }

    public Type getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public long getId() {
        return mUniqueId;
    }

    public boolean isSelectable() {
        return true;
    }
}

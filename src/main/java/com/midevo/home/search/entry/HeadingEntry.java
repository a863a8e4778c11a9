/*
 * Holds a heading row's title, an optional subtitle and the flag that decides whether the subtitle
 * is shown. Headings report themselves as not selectable.
 */
package com.midevo.home.search.entry;

public class HeadingEntry extends SearchEntry {

    private final String mSubtitle;

    private boolean mShowSubtitle;

    public HeadingEntry(Type type, String title, String subtitle, boolean showSubtitle) {
        super(type, title);
        mSubtitle = subtitle;
        mShowSubtitle = showSubtitle;
    }

    /**
     * Creates an online heading with no subtitle and the subtitle hidden.
     */
    public HeadingEntry(String title) {
        this(Type.ONLINE_HEADING, title, null, false);
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean shouldShowSubtitle() {
        return mShowSubtitle;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}

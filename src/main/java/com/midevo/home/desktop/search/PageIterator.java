package com.midevo.home.desktop.search;

/**
 * Class to iterated through a set of pages to find an open location. Subclasses
 * implement next.
 */
public abstract class PageIterator {
    /**
     * Base for the iterators that order page visits. Iteration ends after pageArray.length pages,
     * whatever order next() uses.
     */
    protected final int mStartIndex;
    protected final int[] mPageArray;
    protected int mCurrentIndex;
    protected int mNumberOfPagesIterated;

    /**
     * @param startIndex default page is typically the starting point for the search
     * @param pageArray has all the pages that will be searched
     */
    protected PageIterator(int startIndex, int[] pageArray) {

        mStartIndex = startIndex;
        mPageArray = pageArray;
        // mCurrentIndex indexes mPageArray. It is not a page number.
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    protected boolean isInValidRange(int index) {
        return index >= 0 && index < mPageArray.length;
    }

    public void reset() {
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    public boolean hasNext() {
        // Counts visits rather than checking the index, so each subclass must return exactly one
        // page per call.
        return mNumberOfPagesIterated < mPageArray.length;
    }

    public abstract int next();

    /**
     * Checks whether the page number is in the set, regardless of iteration state.
     */
    public boolean searchPage(int pageIndex) {
        boolean result = false;
        for (int page : mPageArray) {
            if (page == pageIndex) {
                result = true;
                break;
            }
        }
        return result;
    }
}

package com.midevo.home.desktop.search;

/**
 * Iterator that walks through an array of pages. The next pages to be walked is based on
 * how much distance there is between the current page and the start page, see
 * {@link #next()}. This iterator is used to walk through the pages closet to the current page.
 */
public final class DistanceBasedPageIterator extends PageIterator{
    /**
     * Visits pages outward from the start index, alternating sides.
     */
    private final int mInitSign;
    private int mSign;
    private int mIndexDelta;

    /**
     * @param initSign is default direction, 1 = forward, -1 = backward
     */
    public DistanceBasedPageIterator(int startIndex, int[] pageArray, int initSign) {
        super(startIndex, pageArray);
        mInitSign = initSign;
        mSign = initSign;
        mIndexDelta = 0;
    }

    /*
     * Pattern: mStartIndex, +1, -1, +2, -2...
     */
    @Override
    public int next() {
        // The first call returns the start page unchanged. Each later call jumps by a growing
        // delta and flips direction. With 5 pages, start 2 and sign 1, the order is 2, 3, 1, 4, 0.
        if (mIndexDelta > 0) {
            mCurrentIndex = mCurrentIndex + mSign * mIndexDelta;
            mSign = -mSign;
            // When one side has run out of pages, the index jumps again by the next delta to the
            // other side. So with 3 pages from index 0, the order is 0, 1, 2.
            if (!isInValidRange(mCurrentIndex)) {
                mIndexDelta++;
                mCurrentIndex = mCurrentIndex + mSign * mIndexDelta;
                mSign = -mSign;
            }
        }
        mNumberOfPagesIterated++;
        mIndexDelta++;
        return mPageArray[mCurrentIndex];
    }

    @Override
    public void reset() {
        super.reset();
        // Restores the initial direction as well as the start, so the visiting order repeats after
        // a reset.
        mSign = mInitSign;
        mIndexDelta = 0;
    }
}

package com.midevo.home.configuration;

/**
 * Configuration for the desktop layer.
 */
public class DesktopConfig extends Config {
    private final int mNumberOfPages;
    private final int mDefaultPage;
    private final int mColSpan;
    private final int mRowSpan;
    /**
     * mLeftmostPage and mPageViewName are stored, but equals, hashCode and toString ignore them.
     * Two configs that differ only in these fields compare equal.
     */
    private final int mLeftmostPage;
    private final String mPageViewName;

    /**
     * Creates a new DesktopConfig.
     *
     * @param numberOfPages the number of desktop pages
     * @param defaultPage index of the default page
     * @param colSpan the number of columns per page
     * @param rowSpan the number of rows per page
     */
    public DesktopConfig(int numberOfPages, int defaultPage, int colSpan, int rowSpan,
            final int leftmostPage, final String pageViewName) {
        // No range checks are made. defaultPage and leftmostPage are not checked against
        // numberOfPages, and zero or negative spans are accepted.
        mNumberOfPages = numberOfPages;
        mDefaultPage = defaultPage;
        mLeftmostPage = leftmostPage;
        mColSpan = colSpan;
        mRowSpan = rowSpan;
        mPageViewName = pageViewName;
    }

    public String getPageViewName() {
        return mPageViewName;
    }

    /**
     * Returns the number of pages
     *
     * @return the number of pages
     */
    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    /**
     * Returns the index of the default desktop page.
     *
     * @return the index of the default desktop page
     */
    public int getDefaultPage() {
        return mDefaultPage;
    }

    public int getLeftmostPage() {
        return mLeftmostPage;
    }

    /**
     * Returns the number of columns per desktop page
     *
     * @return the number of columns per desktop page
     */
    public int getColSpan() {
        return mColSpan;
    }

    /**
     * Returns the number of rows per desktop page
     *
     * @return the number of rows per desktop page
     */
    public int getRowSpan() {
        return mRowSpan;
    }

    @Override
    public String toString() {
        return "DesktopConfig{" +
                "mNumberOfPages=" + mNumberOfPages +
                ", mDefaultPage=" + mDefaultPage +
                ", mColSpan=" + mColSpan +
                ", mRowSpan=" + mRowSpan +
                ", mItems=" + mItems +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means a DesktopConfig never equals an instance of a subclass, even
        // though Config.equals alone accepts any Config.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The shared items and done flag are compared first. The desktop-only fields are compared
        // after that.
        if (!super.equals(o)) {
            return false;
        }
        DesktopConfig that = (DesktopConfig) o;
        if (mColSpan != that.mColSpan) {
            return false;
        }
        if (mDefaultPage != that.mDefaultPage) {
            return false;
        }
        if (mNumberOfPages != that.mNumberOfPages) {
            return false;
        }
        if (mRowSpan != that.mRowSpan) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares. Keep the two in step when adding a field, or
        // equal configs could hash differently.
        int result = super.hashCode();
        result = 31 * result + mNumberOfPages;
        result = 31 * result + mDefaultPage;
        result = 31 * result + mColSpan;
        result = 31 * result + mRowSpan;
        return result;
    }
}

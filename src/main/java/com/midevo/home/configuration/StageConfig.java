/*
 * Holds stage settings on top of Config: a maximum item count and a page view name, both fixed at
 * construction. Equality and hashing build on Config's own equals and hashCode.
 */
package com.midevo.home.configuration;

public class StageConfig extends Config {

    private final int mMaxNumberOfItems;
    private final String mPageViewName;

    public StageConfig(final int maxNumberOfItems, final String pageViewName) {
        mMaxNumberOfItems = maxNumberOfItems;
        mPageViewName = pageViewName;
    }

    public String getPageViewName() {
        return mPageViewName;
    }

    public int getMaxNumberOfItems() {
        return mMaxNumberOfItems;
    }

    @Override
    public String toString() {
        return "StageConfig [NumberOfItems = " + mMaxNumberOfItems + ", items = " + mItems + "]";
    }

    /**
     * Two configs are equal when Config's equals holds and the item limits match. The page view
     * name is not compared, so configs that differ only in that name are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = true;
        if (this != obj) {
            if (!(obj instanceof StageConfig)) {
                isEqual = false;
            } else if (!super.equals(obj)) {
                isEqual = false;
            } else {
                final StageConfig that = (StageConfig) obj;

                if (mMaxNumberOfItems != that.mMaxNumberOfItems) {
                    isEqual = false;
                }
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Mixes the item limit into the inherited hash with the usual 31 multiplier, covering the
        // same fields that equals compares.
        int result = super.hashCode();
        result = 31 * result + mMaxNumberOfItems;
        return result;
    }
}

package com.midevo.home.cui;

/**
 * Implemented by a grid view to hear about changes in adapter data.
 */
public interface CuiGridViewObserver {

    /**
     * This method is called every time all data in the whole data set has changed.
     */
    public void onChanged();

    /**
     * This method is called every time the data in a single view has changed.
     * 
     * @param position - the index of the element whose data has changed.
     */
    public void onViewChanged(int position);
}

package com.midevo.home.cui;

import android.database.Observable;

/**
 * Keeps the {@link CuiGridViewObserver}s of a grid adapter and forwards each change to all of
 * them. Observers are called last registered first, so one may unregister itself while notified.
 */
public class CuiGridViewObservable extends Observable<CuiGridViewObserver> {

    public void notifyChanged() {
        // Observable's register and unregister lock mObservers too. Holding it keeps another
        // thread from changing the list during the loop.
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    public void viewChanged(int position) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onViewChanged(position);
            }
        }
    }
}

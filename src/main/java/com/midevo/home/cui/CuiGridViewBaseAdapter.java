/*
 * Holds the observable that grid views register with. Subclasses call notifyContentChanged for a
 * full rebuild or notifyViewChanged for one position, and onDestroy detaches every registered
 * observer at once.
 */
package com.midevo.home.cui;

public abstract class CuiGridViewBaseAdapter {

    private final CuiGridViewObservable mObservable = new CuiGridViewObservable();

    public void notifyContentChanged() {
        mObservable.notifyChanged();
    }

    public void notifyViewChanged(int position) {
        mObservable.viewChanged(position);
    }

    public void registerObserver(CuiGridViewObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(CuiGridViewObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    public void onDestroy() {
        mObservable.unregisterAll();
    }
}

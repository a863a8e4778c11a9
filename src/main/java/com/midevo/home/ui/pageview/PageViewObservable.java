package com.midevo.home.ui.pageview;

import android.database.Observable;

/**
 * Keeps the {@link PageViewObserver}s of a page view adapter and forwards each change to all of
 * them. Observers are called last registered first, so one may unregister itself while notified.
 */
public class PageViewObservable extends Observable<PageViewObserver> {

    public void notifyContentChanged() {
        // Observable locks mObservers while registering and unregistering too. Java locks are
        // reentrant, so an observer may unregister itself from inside its call.
        synchronized (mObservers) {
            // Walking backwards keeps the index valid after a self-removal, since only later,
            // already visited entries shift.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onContentChanged();
            }
        }
    }

    public void notifyPageItemChanged(long id) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageItemChanged(id);
            }
        }
    }

    public void notifyPageItemOrderChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageItemOrderChanged();
            }
        }
    }
}

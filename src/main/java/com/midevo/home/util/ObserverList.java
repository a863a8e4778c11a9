/*
 * Keeps a list of observers, each paired with an optional Handler, and calls each of them back
 * through a DispatchRunnable supplied by the caller. Observers are matched by reference (==),
 * never by equals, so a second registration of the same instance is rejected. Every public method
 * takes the write lock of one fair read-write lock, so registration, removal and notification
 * never overlap across threads. During notification, an observer with a Handler gets its call
 * posted to that Handler. An observer without one is called at once on the notifying thread while
 * the lock is still held.
 */
package com.midevo.home.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class maintains a list of observers. One or more observers can be registered. It is possible
 * to notify all registered observers. An observer is uniquely identified by a reference.
 */
public class ObserverList<Type> {
    private class ObserverData {
        public final Type observerRef;

        public final Handler handler;

        public ObserverData(final Type observer,
                final Handler callbackHandler) {
            observerRef = observer;
            handler = callbackHandler;
        }
    }

    /**
     * Callers implement run to say what each observer receives, so one dispatch can carry any
     * method and arguments.
     */
    public static abstract class DispatchRunnable<Type> {
        public abstract void run(final Type observer);
    }

    /**
     * Raw List holding ObserverData, hence the casts where it is iterated.
     */
    private final List mObserverList = new ArrayList<>();

    /**
     * Fairness true makes waiting threads get the lock roughly in arrival order.
     */
    private final ReadWriteLock mObserverListLock = new ReentrantReadWriteLock(true);

    /**
     * Registers a new observer. If a callback handler is given, the callback is performed on that
     * handler. Otherwise the callback is performed on the same thread as it is invoked from.
     */
    public void registerObserver(final Type observer, final Handler callbackHandler) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null");
        }
        mObserverListLock.writeLock().lock();
        try {
            for (ObserverData observerData : (List<ObserverData>) mObserverList) {
                final Type observerItem = observerData.observerRef;
                if (observerItem == observer) {
                    throw new IllegalArgumentException("The observer is already registered");
                }
            }
            ObserverData observerData = new ObserverData(observer, callbackHandler);
            mObserverList.add(observerData);
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Unregisters an observer.
     */
    public void unregisterObserver(final Type observer) {
        mObserverListLock.writeLock().lock();
        try {
            final Iterator<ObserverData> iter = mObserverList.iterator();
            while (iter.hasNext()) {
                ObserverData observerData = iter.next();
                final Type observerItem = observerData.observerRef;
                // Reference match only; an unknown or null observer finds no entry and the call
                // does nothing.
                if (observerItem == observer) {
                    iter.remove();
                    return;
                }
            }
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Unregisters all observers.
     */
    public void unregisterAll() {
        mObserverListLock.writeLock().lock();
        try {
            mObserverList.clear();
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Notifies all registered observers.
     */
    public void notifyObservers(final DispatchRunnable<Type> runnable) {
        // The write lock is reentrant, so a callback running on this thread can register or
        // unregister without deadlocking.
        mObserverListLock.writeLock().lock();
        try {
            // Iterates a copy, so a callback that changes mObserverList cannot break this loop
            // with a ConcurrentModificationException.
            for (ObserverData observerData : new ArrayList<ObserverData>((List<ObserverData>) mObserverList)) {
                final Type observerItem = observerData.observerRef;
                if (observerItem != null) {
                    Handler observerHandler = observerData.handler;
                    if (observerHandler == null) {
                        runnable.run(observerItem);
                    } else {
                        // The posted call runs later on the Handler's thread, after this lock is
                        // released, so it may reach an observer that has since been unregistered.
                        observerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                runnable.run(observerItem);
                            }
                        });
                    }
                }
            }
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }
}

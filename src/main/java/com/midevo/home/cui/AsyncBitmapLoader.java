/*
 * Loads icon and label bitmaps for keys one at a time on a single named background thread and
 * reports each result to a listener. It keeps at most one pending task per key in a map.
 * Subclasses supply loadBitmaps, load queues a request, and close cancels pending work and refuses
 * later requests.
 */
package com.midevo.home.cui;

import android.os.AsyncTask;

import com.midevo.home.util.NamingThreadFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncBitmapLoader<T> {

    public interface BitmapLoadListener<E> {

        void onBitmapLoaded(E key, BitmapLoaderItem item);
    }

    /**
     * A single worker thread, so loads run one after another in the order they were submitted.
     */
    private final ExecutorService mThreadPool = Executors
            .newSingleThreadExecutor(new NamingThreadFactory(getClass().getSimpleName()));

    /**
     * Holds a key only while its load is pending or running; both completion callbacks remove it.
     */
    private final HashMap<T, LoadBitmapTask> mTasks = new HashMap<T, LoadBitmapTask>();

    private class LoadBitmapTask extends AsyncTask<String, Integer, BitmapLoaderItem> {

        private final T mKey;

        private BitmapLoadListener<T> mListener;

        public LoadBitmapTask(final T key, final BitmapLoadListener<T> listener) {

            mKey = key;
            mListener = listener;
        }

        public void setListener(final BitmapLoadListener<T> listener) {
            mListener = listener;
        }

        @Override
        protected BitmapLoaderItem doInBackground(final String... params) {

            if (!isCancelled()) {
                return loadBitmaps(mKey);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final BitmapLoaderItem result) {
            // The key is removed before the callback so that a listener which calls load again for
            // the same key starts a fresh task instead of only updating this finished one.
            mTasks.remove(mKey);
            mListener.onBitmapLoaded(mKey, result);
        }

        @Override
        protected void onCancelled(final BitmapLoaderItem result) {
            // Cancelled loads leave the map without notifying the listener.
            mTasks.remove(mKey);
        }
    }

    public void close() {

        final Collection<LoadBitmapTask> tasks = mTasks.values();
        for (final LoadBitmapTask task : tasks) {
            task.cancel(true);
        }
        mTasks.clear();
        // After shutdown, load ignores every request because isShutdown is true.
        mThreadPool.shutdown();
    }

    protected abstract BitmapLoaderItem loadBitmaps(final T key);

    public BitmapLoaderItem load(final T key, final BitmapLoadListener<T> listener) {

        if (!mThreadPool.isShutdown()) {

            final Set<T> currentTasksKeys = mTasks.keySet();
            // A repeated request for a pending key starts no new task; it swaps in the new
            // listener, so only the latest caller receives the result.
            if (currentTasksKeys.contains(key)) {

                // Load task already running!!
                mTasks.get(key).setListener(listener);
            } else {
                final LoadBitmapTask task = new LoadBitmapTask(key, listener);
                mTasks.put(key, task);
                task.executeOnExecutor(mThreadPool);
            }
        }

        // Always null; the bitmaps arrive through the listener.
        return null;
    }
}

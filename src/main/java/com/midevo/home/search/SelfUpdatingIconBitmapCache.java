/*
 * Serves suggestion icons by package name from an in-memory LRU cache, and fills misses in the
 * background. A lookup checks memory first, then adopts any icon the entry already carries.
 * Failing both, it queues one task per package and returns null. A task tries the storage cache,
 * then downloads the icon from the entry's URL at the configured size and stores it. It puts the
 * result in memory and notifies the listener on the main thread, so the caller can ask again.
 * cancel drops queued tasks; cleanUp also shuts the pool down.
 */
package com.midevo.home.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.midevo.home.R;
import com.midevo.home.search.entry.SuggestionEntry;
import com.midevo.home.search.suggest.SuggestionCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SelfUpdatingIconBitmapCache {
    public interface DownloadListener {
        void onIconDownloaded(String packageName);
    }

    private static final String TAG = SelfUpdatingIconBitmapCache.class.getSimpleName();

    /**
     * Keyed by package name. An entry means a task for that package is queued or running; the task
     * removes it when it ends.
     */
    private final HashMap<String, Task> mRunningTasks = new HashMap<>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private final ThreadPoolExecutor mExecutor;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final DownloadListener mSetter;
    private final SuggestionCache mStorageCache;
    private final int mIconSize;
    private final String mIconSizeString;

    public SelfUpdatingIconBitmapCache(Context context, DownloadListener setter) {
        BlockingQueue<Runnable> runnableQueue = new LinkedBlockingQueue<>();
        // Because the queue is unbounded, at most the 4 core threads run at once; further tasks
        // wait in the queue.
        mExecutor = new ThreadPoolExecutor(4, 6, 30, TimeUnit.SECONDS, runnableQueue);
        mSetter = setter;
        mIconSize = context.getResources().getDimensionPixelSize(R.dimen.search_suggestion_icon_size);
        // Size suffix that replaces "=w300" in icon URLs; for a 96 px icon it is "=w96".
        mIconSizeString = "=w" + String.valueOf(mIconSize);
        mStorageCache = SuggestionCache.getInstance(context);

        // Room for 24 square icons at 4 bytes per pixel; for a 96 px icon that is 96*96*4*24 =
        // 884,736 bytes.
        final int cacheSize = mIconSize * mIconSize * 4 * 24;

        final LruCache<String, Bitmap> memoryCache
                = new LruCache<String, Bitmap> (cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in bytes, the same unit as cacheSize, so the limit is a byte budget
                // rather than an entry count.
                int size = bitmap.getAllocationByteCount();
                return size;
            }
        };

        mMemoryCache = memoryCache;
    }

    public Bitmap getIconBitmap(SuggestionEntry entry) {
        Bitmap bitmap = getCachedIcon(entry);

        if (bitmap == null) {
            String packageName = entry.getPackageName();
            synchronized(mRunningTasks) {
                // A second request for a package with a pending task returns null, so no duplicate
                // download is queued.
                if (mRunningTasks.get(packageName) != null) {
                    return null;
                }
            }

            String iconUrl = entry.getIconUrl();
            Task newTask = new Task(mSetter, packageName, iconUrl);
            synchronized(mRunningTasks) {
                mRunningTasks.put(packageName, newTask);
                mExecutor.execute(newTask);
            }
        }
        return bitmap;
    }

    private Bitmap getCachedIcon(SuggestionEntry entry) {
        String packageName = entry.getPackageName();
        Bitmap entryIcon = entry.getIcon();

        Bitmap bitmap;
        synchronized(mMemoryCache) {
            bitmap = mMemoryCache.get(packageName);
            // The entry's own icon is used only when memory has none for that package; a cached
            // bitmap wins.
            if (entryIcon != null && bitmap == null) {
                mMemoryCache.put(packageName, entryIcon);
                bitmap = entryIcon;
            }
        }
        return bitmap;
    }

    /**
     * ThreadPoolExecutor.remove only drops tasks still queued. Tasks already running finish and
     * still notify the listener.
     */
    public void cancel() {
        synchronized(mRunningTasks) {
            for (Task task : mRunningTasks.values()) {
                mExecutor.remove(task);
            }
            mRunningTasks.clear();
        }
    }

    public void cleanUp() {
        cancel();
        // After shutdown, a cache miss would throw RejectedExecutionException from execute, so no
        // lookups may follow.
        mExecutor.shutdown();
    }

    /**
     * Replaces the last "=w300" with newSize; for example "x=w300" with "=w96" becomes "x=w96". It
     * is called only when the URL contains "=w300", so the index is never -1.
     */
    private static String updateUrlIconSize(String url, String newSize) {
        StringBuilder urlBuilder = new StringBuilder(url);

        final String oldSize = "=w300";
        int startIndex = url.lastIndexOf(oldSize);
        int endIndex = startIndex + oldSize.length();
        urlBuilder.replace(startIndex, endIndex, newSize);
        return urlBuilder.toString();
    }

    private final class Task implements Runnable {
        /**
         * Held weakly, so a queued task does not keep the listener reachable.
         */
        private final WeakReference<DownloadListener> mSetter;
        private final String mPackageName;
        private final String mUrl;

        public Task(DownloadListener setter, String packageName, String url) {
            mSetter = new WeakReference<>(setter);
            mPackageName = packageName;
            mUrl = url;
        }

        @Override
        public void run() {
            Bitmap bitmap;
            // The network is used only on a storage miss. Icons loaded from storage are not
            // written back.
            bitmap = loadBitmap(mPackageName);
            if (bitmap == null) {
                bitmap = downloadBitmap(mUrl);
                if (bitmap != null) {
                    storeIcon(bitmap);
                }
            }

            if (bitmap != null) {
                mMemoryCache.put(mPackageName, bitmap);
            }
            // Notifies even when no bitmap was found. Since the task then leaves mRunningTasks, a
            // later lookup queues a fresh attempt.
            final DownloadListener setter = mSetter.get();
            if (setter != null) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setter.onIconDownloaded(mPackageName);
                    }
                });
            }
            synchronized(mRunningTasks) {
                mRunningTasks.remove(mPackageName);
            }
        }

        private void storeIcon(final Bitmap bitmap) {
            if (mStorageCache != null) {
                // The storage write is posted to the main thread rather than run on this worker
                // thread.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStorageCache.writeIcon(mPackageName, bitmap);
                    }
                });
            }
        }

        private Bitmap loadBitmap(String packageName) {
            Bitmap bitmap = null;
            if (mStorageCache != null) {
                bitmap = mStorageCache.loadIcon(packageName);
            }
            return bitmap;
        }

        /**
         * Downloads the icon, requesting it in the icon size, and rescales it if its width
         * differs from the icon size.
         */
        private Bitmap downloadBitmap(String url) {
            Bitmap bm = null;
            HttpURLConnection connection = null;
            try {
                if (url.contains("=w300")) {
                    url = updateUrlIconSize(url, mIconSizeString);
                }

                URL iconUrl = new URL(url);
                connection = (HttpURLConnection) iconUrl.openConnection();
                // Only a 200 response is decoded. Any other code, an undecodable stream or an
                // IOException yields null.
                if (connection.getResponseCode() == 200) {
                    try (InputStream inputStream = connection.getInputStream()) {
                        bm = BitmapFactory.decodeStream(inputStream);

                        // Scaled to a square of the icon size whatever its aspect ratio, with
                        // filtering off.
                        if (bm != null && bm.getWidth() != mIconSize) {
                            bm = Bitmap.createScaledBitmap(bm, mIconSize, mIconSize, false);
                        }
                    }
                }
            } catch (IOException e) {
                // Nothing to do here. This icon is left empty.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return bm;
        }
    }
}

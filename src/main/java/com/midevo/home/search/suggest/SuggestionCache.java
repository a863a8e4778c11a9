/*
 * Caches suggestions and their icons on disk under the app cache directory in "root": the
 * suggestion list as JSON in the file "suggestions" and each icon as a PNG named by package. One
 * instance is shared through a soft reference and rebuilt on demand. Writes, reads and deletions
 * run as AsyncTasks on the storage executor, and load hands its result to the callback in
 * onPostExecute, then prunes icons. A suggestions file whose last modification is one day old or
 * more counts as stale and the whole directory is deleted.
 */
package com.midevo.home.search.suggest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.midevo.home.search.entry.SuggestionEntry;
import com.midevo.home.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionCache {

    private static final String TAG = SuggestionCache.class.getSimpleName();

    /**
     * One day, compared with lastModified for both the suggestions file and icon files.
     */
    private static final long MAX_SUGGESTION_AGE = TimeUnit.DAYS.toMillis(1);
    /**
     * The soft reference lets the collector drop the cache under memory pressure; getInstance then
     * builds a new one, under INSTANCE_LOCK.
     */
    private static SoftReference<SuggestionCache> sInstance = null;
    private static final Object INSTANCE_LOCK = new Object();

    private final String mRootPath;

    public interface SuggestionClearListener {
        public void onCacheCleared();
    }

    private SuggestionCache(Context context) {
        // The path depends only on the cache directory, so a rebuilt instance sees the same files.
        mRootPath = context.getCacheDir().getAbsolutePath() + File.separator + "root";
    }

    public static SuggestionCache getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            SuggestionCache cache;
            if (sInstance == null) {
                // Returns null when the context is null and no live instance exists.
                cache = createCacheIfContextIsGood(context);
            } else {
                cache = sInstance.get();
                if (cache == null) {
                    cache = createCacheIfContextIsGood(context);
                }
            }
            return cache;
        }
    }

    private static SuggestionCache createCacheIfContextIsGood(Context context) {
        SuggestionCache instance = null;
        if (context != null) {
            instance = new SuggestionCache(context);
            sInstance = new SoftReference<>(instance);
        }
        return instance;
    }

    public void store(List<SuggestionEntry> suggestions) {
        // Copied on the caller's thread so later changes to the caller's list do not reach the
        // background write.
        final List<SuggestionEntry> suggestionsCopy = new ArrayList<>(suggestions);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                writeSuggestions(suggestionsCopy);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private void writeSuggestions(List<SuggestionEntry> suggestions) {
        try {
            final JSONObject data = new JSONObject();
            final JSONArray array = new JSONArray();
            for (SuggestionEntry entry : suggestions) {
                // Entries go under "content" via toJson; the file is read back through
                // AppMetadataParser.parse, so this output must be parseable there.
                array.put(entry.toJson());
            }
            data.put("content", array);
            File file = new File(getFilePath("suggestions"));
            // Rewriting the whole file also updates lastModified, which restarts the one-day
            // window.
            FileUtils.writeStringToFile(file, data.toString(), StandardCharsets.UTF_8);
        } catch (IOException | JSONException e) {
            // Caching is best effort.
        }
    }

    public void load(final Context context, final SuggestionRequestCallback callback) {
        new AsyncTask<Void, Void, ArrayList<SuggestionEntry>>() {
            @Override
            protected ArrayList<SuggestionEntry> doInBackground(Void... params) {
                ArrayList<SuggestionEntry> list = loadSuggestions();
                // The per-entry PackageManager lookups run here in the background rather than on
                // the main thread.
                return OnlineSuggestions.filterInstalledApps(context, list);
            }

            @Override
            protected void onPostExecute(ArrayList<SuggestionEntry> list) {
                callback.onSuggestionRequestCompleted(list);
                // Pruning uses the filtered list, so icons of apps that are now installed are kept
                // only while younger than a day; cached [A, B] with A installed keeps only B's
                // icon regardless of age.
                deleteStaleEntries(list);
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private ArrayList<SuggestionEntry> loadSuggestions() {
        final ArrayList<SuggestionEntry> list = new ArrayList<>();
        final File file = new File(getFilePath("suggestions"));
        final boolean exists = file.exists();
        // A missing file gives an empty list; a stale file clears the whole root, icons included.
        if (exists && isFileValid(file)) {
            list.addAll(readSuggestions(file));
        } else if (exists) {
            deleteSuggestionData();
        }
        return list;
    }

    private ArrayList<SuggestionEntry> readSuggestions(File file) {
        final ArrayList<SuggestionEntry> list = new ArrayList<>();
        try {
            String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            list.addAll(AppMetadataParser.parse(json));
            for (SuggestionEntry entry : list) {
                // An icon that is missing or can't be decoded leaves the entry's icon null.
                Bitmap bitmap = loadIcon(entry.getPackageName());
                entry.setIcon(bitmap);
            }
        } catch (IOException e) {
            // An unreadable cache yields whatever was parsed so far.
        }
        return list;
    }

    public void writeIcon(final String packageName, final Bitmap iconBitmap) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                storeIcon(packageName, iconBitmap);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private void storeIcon(String packageName, Bitmap iconBitmap) {
        final File file = new File(getFilePath(packageName));
        // An existing icon is never overwritten; the root directory is created on first use.
        if (!file.exists()) {
            try {
                File parent = file.getParentFile();
                if (parent.exists() || parent.mkdirs()) {
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality argument of 100 has no effect.
                        iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    }
                }
            } catch (IOException e) {
                // Icon caching is best effort.
            }
        }
    }

    private String getFilePath(String parent) {
        return mRootPath + File.separator + parent;
    }

    private static boolean isFileValid(File file) {
        long creationTime = file.lastModified();
        return (System.currentTimeMillis() - creationTime) < MAX_SUGGESTION_AGE;
    }

    private void deleteSuggestionData() {
        try {
            FileUtils.deleteDirectory(new File(mRootPath));
        } catch (IOException e) {
            // Deletion is best effort.
        }
    }

    private void deleteStaleEntries(final ArrayList<SuggestionEntry> suggestions) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                doDelete(suggestions);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private void doDelete(ArrayList<SuggestionEntry> suggestions) {
        final File file = new File(mRootPath);
        if (file.exists()) {
            // list returns null when the path is not a directory or cannot be read, which skips
            // pruning.
            final String[] dir = file.list();
            if (dir != null) {
                List<String> packageNames = getPackageNames(suggestions);
                deleteStaleIcons(packageNames, file);
            }
        }
    }

    private static void deleteStaleIcons(List<String> packageNames, File file) {
        final File[] files = file.listFiles();
        for (final File f : files) {
            // The suggestions file is left to the age check in loadSuggestions.
            if ("suggestions".equals(f.getName())) {
                continue;
            }
            // An icon is deleted only when its package is not in the current list and it is at
            // least a day old; an absent package's icon from two hours ago survives.
            if (!packageNames.contains(f.getName()) && !isFileValid(f)) {
                f.delete();
            }
        }
    }

    private static List<String> getPackageNames(ArrayList<SuggestionEntry> suggestions) {
        List<String> packageNames = new ArrayList<>();
        for (SuggestionEntry entry : suggestions) {
            packageNames.add(entry.getPackageName());
        }
        return packageNames;
    }

    public void clear(final SuggestionClearListener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                deleteSuggestionData();
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Runs on the main thread after the deletion has finished.
                listener.onCacheCleared();
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Runs on the caller's thread; readSuggestions calls it in the background for each entry.
     */
    public Bitmap loadIcon(String packageName) {
        Bitmap bitmap = null;
        final File file = new File(getFilePath(packageName));
        if (file.exists()) {
            try (InputStream stream = FileUtils.openInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                // A missing or unreadable icon leaves the result null.
            }
        }
        return bitmap;
    }

}

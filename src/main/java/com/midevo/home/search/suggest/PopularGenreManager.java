/*
 * Keeps popular genres in Storage: get reads them on the calling thread, while update records one
 * genre in the background on the shared storage executor, so a get right after an update may not
 * see it yet.
 */
package com.midevo.home.search.suggest;

import android.os.AsyncTask;

import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;

import java.util.List;

public class PopularGenreManager {

    private final Storage mStorage;

    public PopularGenreManager(Storage storage) {
        mStorage = storage;
    }

    public List<String> get() {
        return mStorage.getPopularGenres();
    }

    public void update(final String genre) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                writeToStorage(genre);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private void writeToStorage(String genre) {
        mStorage.updateGenre(genre);
    }
}

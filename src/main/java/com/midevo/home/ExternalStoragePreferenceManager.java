/*
 * Keeps track of installed apps on external storage as a map from package name to label. The map
 * is held both in memory, in a concurrent map, and in a private SharedPreferences file. updateAll
 * merges the stored file with a fresh package-manager scan and refreshes both. update refreshes a
 * single package. updateAllAsync runs updateAll later on the package executor. getLabel and
 * isOnExternalStorage read only the in-memory map, so they find nothing until updateAll or update
 * has filled it.
 */
package com.midevo.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.midevo.home.model.PackageHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public final class ExternalStoragePreferenceManager {
    private static ExternalStoragePreferenceManager sInstance;

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final ConcurrentHashMap<String, String> mExternalStoragePackageMap;

    /**
     * The single instance keeps the context it was first created with, and later contexts are
     * ignored. updateAllAsync needs that context to be the HomeApplication, because
     * getPackageExecutor casts it.
     */
    public synchronized static ExternalStoragePreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExternalStoragePreferenceManager(context);
        }
        return sInstance;
    }

    private ExternalStoragePreferenceManager(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        mExternalStoragePackageMap = new ConcurrentHashMap<String, String>();
    }

    public synchronized Set<String> updateAll() {
        // addPackage and removePackage open the same file name, so all three methods share one
        // store.
        SharedPreferences prefs = mContext.getSharedPreferences("home_external_storage_apps_pref", Context.MODE_PRIVATE);
        boolean change = false;

        HashMap<String, String> externalStoragePackageMap = new HashMap<String, String>();
        Map<String, ?> externalStoragePackageTmpMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : externalStoragePackageTmpMap.entrySet()) {
            // Non-string values are replaced with an empty label, and the change is flagged so the
            // file is rewritten with strings only.
            if (entry.getValue() instanceof String) {
                externalStoragePackageMap.put(entry.getKey(), (String) entry.getValue());
            } else {
                // Replace non-string values with an empty label
                externalStoragePackageMap.put(entry.getKey(), "");
                change = true;
            }
        }

        // Update with new app list
        List<ApplicationInfo> appInfoList = mPackageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        // Stored packages that are absent from this list are never touched, so their entries are
        // kept.
        for (ApplicationInfo appInfo : appInfoList) {
            boolean isOnExternalStorage = (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            if (isOnExternalStorage) {
                String label = appInfo.loadLabel(mPackageManager).toString();
                // put returns the previous label, so both a newly seen package and a changed label
                // count as changes.
                String oldLabel = externalStoragePackageMap.put(appInfo.packageName, label);
                if (oldLabel == null || !oldLabel.equals(label)) {
                    change = true;
                }
            } else {
                // remove returns non-null only when the package was listed, so a change is flagged
                // only when an entry is actually dropped.
                change |= (externalStoragePackageMap.remove(appInfo.packageName) != null);
            }
        }

        // Update preferences if apps have changed
        if (change) {
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing first and then writing every entry leaves the file holding exactly the
            // merged map. apply saves it to disk asynchronously.
            editor.clear();
            for (Map.Entry<String, String> entry : externalStoragePackageMap.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }

        mExternalStoragePackageMap.clear();
        mExternalStoragePackageMap.putAll(externalStoragePackageMap);
        // The returned set is a view of the local merged map, not of the shared in-memory map.
        return externalStoragePackageMap.keySet();
    }

    /**
     * A package the package manager cannot find is treated as no longer on external storage and
     * removed.
     */
    public synchronized void update(String packageName) {
        try {
            PackageInfo info = mPackageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            boolean isOnExternalStorage = (info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            if (isOnExternalStorage) {
                String label = info.applicationInfo.loadLabel(mPackageManager).toString();
                addPackage(packageName, label);
            } else {
                removePackage(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            removePackage(packageName);
        }
    }

    /**
     * Asynchronous version of {@link #updateAll()}, suitable for calls from the main thread.
     * <p>
     * The update is delayed.
     */
    public void updateAllAsync() {
        // The Runnable runs on the main looper after 4000 ms, and the AsyncTask then runs
        // updateAll on the package executor. Because updateAll is synchronized, it never overlaps
        // with update.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncTask<Void, Void, Void> updatePrefTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        updateAll();
                        return null;
                    }
                };
                updatePrefTask.executeOnExecutor(getPackageExecutor());
            }
        }, 4000L);
    }

    private ExecutorService getPackageExecutor() {
        HomeApplication homeApplication = (HomeApplication)mContext;
        PackageHandler packageHandler = homeApplication.getPackageHandler();
        return packageHandler.getPackageExecutor();
    }

    public String getLabel(String packageName) {
        return mExternalStoragePackageMap.get(packageName);
    }

    public boolean isOnExternalStorage(String packageName) {
        return mExternalStoragePackageMap.containsKey(packageName);
    }

    /**
     * The file is written only when the label is new or has changed. commit writes it
     * synchronously.
     */
    private void addPackage(String packageName, String label) {
        String oldLabel = mExternalStoragePackageMap.put(packageName, label);
        boolean change = (oldLabel == null || !oldLabel.equals(label));
        if (!change) {
            return;
        }

        SharedPreferences prefs = mContext.getSharedPreferences("home_external_storage_apps_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(packageName, label);
        editor.commit();
    }

    /**
     * A package that was not listed leaves both the map and the file untouched.
     */
    private void removePackage(String packageName) {
        String oldLabel = mExternalStoragePackageMap.remove(packageName);
        boolean change = (oldLabel != null);
        if (!change) {
            return;
        }

        SharedPreferences prefs = mContext.getSharedPreferences("home_external_storage_apps_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(packageName);
        editor.commit();
    }
}

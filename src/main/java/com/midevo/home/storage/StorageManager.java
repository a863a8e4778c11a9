/*
 * Holds process-wide single instances of the database wrapper and the managers built on it,
 * creating each on first request. getStorage registers one serializer per stored item class and
 * then wraps a HomeSQLiteOpenHelper, and each manager getter calls it first, so registration is
 * done before any manager exists. Every getter except the executor's is synchronized on the class,
 * so concurrent first calls still create one instance, and later calls ignore their arguments. The
 * single-thread executor runs storage work one task at a time in submission order.
 */
package com.midevo.home.storage;

import android.content.Context;

import com.midevo.flix.util.Worker;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.TipItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.search.suggest.PopularGenreManager;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.util.NamingThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * StorageManager is responsible of maintaining all of the database management managers. It keeps
 * references to all of the managers and creates them in a lazy way.
 */
public class StorageManager {
    /**
     * Returned as the Storage handed to every manager below, so all of them share one helper and
     * database.
     */
    private static HomeDatabaseWrapper sWrapper = null;

    private static StatisticsManager sStatisticsManager = null;

    private static BadgeManager sBadgeManager = null;

    private static FolderManager sFolderManager = null;

    private static ShortcutManager sShortcutManager = null;

    private static PopularGenreManager sGenreManager = null;

    /**
     * Created at class initialization with one named thread; submitted tasks queue and run
     * sequentially.
     */
    private static final Executor sStorageExecutor = Executors
            .newSingleThreadExecutor(new NamingThreadFactory("Storage"));

    public static synchronized Storage getStorage(Context context) {
        if (sWrapper == null) {
            // Keys are simple class names, the same strings the shown serializers write to
            // item_type, for example ShortcutItem.
            ItemSerializerFactory.registerSerializer(ActivityItem.class.getSimpleName(),
                    new ActivitySerializer(context));
            ItemSerializerFactory.registerSerializer(AdvWidgetItem.class.getSimpleName(),
                    new AdvWidgetSerializer());
            ItemSerializerFactory.registerSerializer(WidgetItem.class.getSimpleName(),
                    new WidgetSerializer(context));
            ItemSerializerFactory.registerSerializer(FolderItem.class.getSimpleName(),
                    new FolderSerializer());
            ItemSerializerFactory.registerSerializer(ShortcutItem.class.getSimpleName(),
                    new ShortcutSerializer());
            ItemSerializerFactory.registerSerializer(InternalFunctionItem.class.getSimpleName(),
                    new InternalFunctionSerializer(context));
            ItemSerializerFactory.registerSerializer(TipItem.class.getSimpleName(),
                    new TipSerializer());

            // The first caller's Context goes to the helper and to the serializers that take one;
            // later calls reuse them regardless of the context passed.
            sWrapper = new HomeDatabaseWrapper(context, new HomeSQLiteOpenHelper(context));
        }
        return sWrapper;
    }

    public static synchronized StatisticsManager getStatistics(Context context,
            PackageHandler handler) {
        // The handler matters only on the first call; later calls return the existing manager
        // whatever handler is passed.
        if (sStatisticsManager == null) {
            sStatisticsManager = new StatisticsManager(getStorage(context), handler);
        }
        return sStatisticsManager;
    }

    public static synchronized BadgeManager getBadgeManager(Context context) {
        if (sBadgeManager == null) {
            sBadgeManager = new BadgeManager(context, getStorage(context));
        }
        return sBadgeManager;
    }

    public static synchronized ShortcutManager getShortcutManager(Context context) {
        if (sShortcutManager == null) {
            sShortcutManager = new ShortcutManager(context,
                    HomeApplication.getResourceManager(context),
                    getStorage(context));
        }
        return sShortcutManager;
    }

    public static synchronized FolderManager getFolderManager(Context context,
            PackageHandler handler, Worker worker) {
        if (sFolderManager == null) {
            // The miniature limit is read from resources once, when the folder manager is created.
            // getBadgeManager is called inside this synchronized method, which works because the
            // class lock is reentrant.
            int maxNumberOfMiniatures = context.getResources().getInteger(
                    R.integer.folder_max_miniatures);
            sFolderManager = new FolderManager(getStorage(context), handler,
                    worker, getBadgeManager(context), maxNumberOfMiniatures);
        }
        return sFolderManager;
    }

    public static synchronized PopularGenreManager getGenreManager(Context context) {
        if (sGenreManager == null) {
            sGenreManager = new PopularGenreManager(getStorage(context));
        }
        return sGenreManager;
    }

    /**
     * Needs no lock because the executor field is final and set during class initialization.
     */
    public static Executor getStorageExecutor() {
        return sStorageExecutor;
    }
}

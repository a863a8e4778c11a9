package com.midevo.home.replacements;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.midevo.home.data.Item;
import com.midevo.home.util.NamingThreadFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The ReplacementManager holds the skeleton base class for replacement detection.
 */
public abstract class ReplacementManager {

    /**
     * The ReplacementListener is used to inform about new items that can be used to replace old items.
     *
     */
    public interface ReplacementListener {
        /**
         * Called when replacing items are found
         *
         * @param newItems list of new items that can be used to replace old items.
         */
        public void onReplacingItemsFound(List<Item> newItems);
    }

    private static final String LOG_TAG = ReplacementManager.class.getSimpleName();

    private final ReplacementsXmlParser mParser;

    /**
     * Results are posted here so validateItems and the listener always run on the main thread,
     * while parsing runs on the executor thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor runs tasks one at a time in submission order, so two replacement
     * passes never parse concurrently.
     */
    private final ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor(new NamingThreadFactory(
            ReplacementManager.class.getSimpleName()));
    protected final AtomicBoolean mIsDestroyed = new AtomicBoolean(false);

    /**
     * Constructs a ReplacementManager with the supplied XML parser.
     *
     * @param parser the parser.
     */
    public ReplacementManager(ReplacementsXmlParser parser) {
        mParser = parser;
    }

    /**
     * Shuts down the internal executor when done with all replacements.
     */
    public void shutdownWhenFinished() {
        // Tasks already queued still run to completion; findReplacingItemsAsync called after this
        // is rejected by the executor.
        mThreadExecutor.shutdown();
    }

    /**
     * Finds replacing items from the list of supplied old items.
     *
     * @param oldItems a list of old items that are to be replaced.
     * @param replacementsResId replacing resource id.
     * @param replacementListener the replacement listener.
     */
    public void findReplacingItemsAsync(List<Item> oldItems, int replacementsResId,
            ReplacementListener replacementListener) {
        // An empty list schedules no work, so the listener is never called for it.
        if (!oldItems.isEmpty()) {
            mThreadExecutor.execute(new ReplacementTask(oldItems, replacementsResId, replacementListener));
        }
    }

    /**
     * Parses on the executor thread and hands non-empty results to the main thread; the listener
     * is called only when validation leaves at least one item.
     */
    private class ReplacementTask implements Runnable {
        private final List<Item> mOldItems;
        private final int mResId;
        private final ReplacementListener mListener;

        public ReplacementTask(List<Item> oldItems, int resId, ReplacementListener listener) {
            mOldItems = oldItems;
            mResId = resId;
            mListener = listener;
        }

        @Override
        public void run() {
            Map<Item, Item> replacementMap = null;
            try {
                // A parse failure is logged and treated as no replacements; the listener is not
                // called.
                replacementMap = mParser.parseReplacementsFromXML(mOldItems, mResId);
            } catch (XmlPullParserException e) {
                Log.e(LOG_TAG, "Failed to parse replacement XML file ", e);
            }
            if (replacementMap != null && !replacementMap.isEmpty()) {
                // The list is wrapped because it is built on the executor thread and read later on
                // the main thread.
                final List<Item> newItems = Collections
                        .synchronizedList(getNewItemsFromReplacementMap(replacementMap));
                if (!newItems.isEmpty()) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<Item> replacingItems = validateItems(newItems);
                            notifyListener(replacingItems);
                        }
                    });
                }
                // Cleared after the new items were extracted, so the posted runnable depends only
                // on newItems and not on the map.
                replacementMap.clear();
            }
        }

        private void notifyListener(List<Item> replacingItems) {
            // A null listener is allowed; results are then dropped silently.
            if (!replacingItems.isEmpty() && mListener != null) {
                mListener.onReplacingItemsFound(replacingItems);
            }
        }
    }

    /**
     * Extracts replacement items from the supplied old to new item mapping.
     *
     * @param replacementMap contains the old item to new item mappings.
     * @return a list of replacing items.
     */
    protected abstract List<Item> getNewItemsFromReplacementMap(Map<Item, Item> replacementMap);

    /**
     * Validates the replacing items.
     *
     * @param newItems contains the list of new items that are pending replacement.
     * @return a list of verified items that are replacing.
     */
    protected abstract List<Item> validateItems(List<Item> newItems);
}

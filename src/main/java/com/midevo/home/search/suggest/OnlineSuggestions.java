/*
 * Manages the online app recommendations appended to a search entry list. It adds a heading,
 * optionally loads a native ad as a promotion when recommendations are personalized, then tries
 * the disk cache and asks the server when the cache yields too few entries. Control passes from
 * the constructor to createPromotionAndLoadSuggestions, then through the ad and cache callbacks to
 * either addRecommendationEntries or prepareServerRequest and performServerRequest, whose results
 * are cached and shown. The shared mPromotedSuggestionEntry is set by the ad callback and cleared
 * by destroyPromotion. cleanUp releases the ad and cancels any pending request.
 */
package com.midevo.home.search.suggest;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.midevo.home.R;
import com.midevo.home.search.NotifyContainerChanged;
import com.midevo.home.search.SearchEntryContainer;
import com.midevo.home.search.binding.ViewDataBinderFactory;
import com.midevo.home.search.entry.HeadingEntry;
import com.midevo.home.search.entry.PromotedSuggestionEntry;
import com.midevo.home.search.entry.SearchEntry;
import com.midevo.home.search.entry.SuggestionEntry;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.statistics.TrackingUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OnlineSuggestions {

    private static final String TAG = OnlineSuggestions.class.getSimpleName();
    private final ViewDataBinderFactory mViewBinderFactory;
    private final SearchEntryContainer mSuggestionEntries;
    private final NotifyContainerChanged mNotifyContainerChanged;

    private final Requester mRequester = new AppMetadataRequester();
    private final SuggestionCache mCache;
    private final int mMaxRecommendationCount;
    private final UserSettings mUserSettings;
    private final OnlineSuggestionsStatusCallback mSuggestionsListener;
    /**
     * Set only in onAdLoaded and cleared only in destroyPromotion; while non-null,
     * addRecommendationEntries puts it before the regular hits.
     */
    private PromotedSuggestionEntry mPromotedSuggestionEntry;

    public OnlineSuggestions(Context context, ViewDataBinderFactory binderFactory,
            SearchEntryContainer entryContainer,
            NotifyContainerChanged notifyContainerChanged, UserSettings userSettings,
            OnlineSuggestionsStatusCallback listener) {
        mViewBinderFactory = binderFactory;
        mSuggestionEntries = entryContainer;
        mNotifyContainerChanged = notifyContainerChanged;
        mUserSettings = userSettings;
        mCache = SuggestionCache.getInstance(context);
        mSuggestionsListener = listener;
        // Used both as the request size for the server and as the input to the minimum count a
        // cache result must reach.
        mMaxRecommendationCount = context.getResources()
                .getInteger(R.integer.online_suggest_max_recommendation_count);
        final boolean personalize = userSettings.shouldPersonalizeRecommendations();
        // Loading starts inside the constructor, so the listener receives
        // onOnlineSuggestionsLoadStarted before the constructor returns.
        createPromotionAndLoadSuggestions(context, personalize);
    }

    private void addRecommendationsHeader(Context context) {
        // This guard keeps reloads from adding a second heading; the heading survives
        // removeRecommendations because its type is not removed.
        if (!mSuggestionEntries.contains(SearchEntry.Type.ONLINE_HEADING)) {
            String recommendationsHeader = context.getString(
                    R.string.shared_search_online_heading);
            HeadingEntry recommendationsHeadingEntry = new HeadingEntry(recommendationsHeader);
            // The count is read before the add, so it is the heading's new index; with 5 entries
            // the heading lands at 5 and the range is (5, 1).
            int startPosition = mSuggestionEntries.getCount();
            mSuggestionEntries.add(recommendationsHeadingEntry);
            mNotifyContainerChanged.itemRangeInserted(startPosition, 1);
        }
    }

    private void createPromotionAndLoadSuggestions(final Context context,
            final boolean personalize) {
        addRecommendationsHeader(context);
        mSuggestionsListener.onOnlineSuggestionsLoadStarted();
        // The ad is requested only when personalizing and no promotion is held; otherwise the
        // cache path starts at once with the given flag.
        if (personalize && mPromotedSuggestionEntry == null) {
            NativeAd nativeAd = new NativeAd(context, ApiConstants.getFacebookPlacementId());
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    trackOnlineSearchAction("SearchPromotionLoaded", mUserSettings);
                    // Stored before loadSuggestions so the promotion is in place when the hits are
                    // added.
                    mPromotedSuggestionEntry = new PromotedSuggestionEntry((NativeAd) ad);
                    loadSuggestions(context, true);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // A failed ad still continues the load, so suggestions appear with or without
                    // a promotion.
                    loadSuggestions(context, true);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    trackOnlineSearchAction("SearchPromotionClicked", mUserSettings);
                }
            });
            // Suggestions on this branch load only from the listener callbacks, after the ad
            // finishes loading or fails.
            nativeAd.loadAd();
        } else {
            loadSuggestions(context, personalize);
        }
    }

    private void addRecommendationEntries(List<SuggestionEntry> searchHits) {
        // Reported even when nothing is inserted below.
        mSuggestionsListener.onOnlineSuggestionsLoaded();
        // With no hits and no promotion nothing is added and no change is notified.
        if (!searchHits.isEmpty() || mPromotedSuggestionEntry != null) {
            int startPosition = mSuggestionEntries.getCount();
            if (mPromotedSuggestionEntry != null) {
                mSuggestionEntries.add(mPromotedSuggestionEntry);
                String promotionLabel = mPromotedSuggestionEntry.getLabel();
                // Hits whose label equals the promotion's are skipped so the same app is not
                // listed twice; promotion "Foo" with hits [Foo, Bar] inserts Foo (promoted) and
                // Bar.
                for (SuggestionEntry entry : searchHits) {
                    if (!entry.getLabel().equals(promotionLabel)) {
                        mSuggestionEntries.add(entry);
                    }
                }
            } else {
                mSuggestionEntries.addAll(searchHits);
            }
            // The length comes from the count difference because skipped duplicates make it differ
            // from searchHits.size(); in the example above it is 2.
            int finalPosition = mSuggestionEntries.getCount();
            int insertLength = finalPosition - startPosition;
            mNotifyContainerChanged.itemRangeInserted(startPosition, insertLength);
        }
    }

    private void loadSuggestions(final Context context, final boolean personalize) {
        mCache.load(context, new SuggestionRequestCallback() {
            @Override
            public void onSuggestionRequestCompleted(List<SuggestionEntry> entries) {
                // The cache list has already had installed apps removed, so the minimum is checked
                // against what would actually be shown.
                if (entries.size() >= getMinimumCount()) {
                    addRecommendationEntries(entries);
                } else {
                    prepareServerRequest(context, personalize);
                }
            }
        });
    }

    private int getMinimumCount() {
        return ApiConstants.getMinimumRecommendationCount(mMaxRecommendationCount);
    }

    private void prepareServerRequest(Context context, boolean personalized) {
        // Shown rows, pending icon downloads and the promotion are cleared first so the server
        // results replace them; after destroyPromotion the server results appear without a
        // promotion.
        mViewBinderFactory.cancelIconDownloads();
        removeRecommendations();
        destroyPromotion();
        if (personalized) {
            // The host decides on location permission; genres are always included on the
            // personalized path, location only when permitted.
            mSuggestionsListener.onRequestLocation(new PermissionRequestCallback() {
                @Override
                public void onRequestComplete(boolean locationPermitted) {
                    performServerRequest(context, locationPermitted, true);
                }
            });
        } else {
            performServerRequest(context, false, false);
        }
    }

    private void performServerRequest(Context context, boolean includeLocation,
            boolean includeGenres) {
        mRequester.request(context, mMaxRecommendationCount, includeLocation, includeGenres,
                new SuggestionRequestCallback() {
                    @Override
                    public void onSuggestionRequestCompleted(List<SuggestionEntry> searchHits) {
                        // An empty response is not cached, so the existing cache file is left as
                        // it was.
                        if (!searchHits.isEmpty()) {
                            mCache.store(searchHits);
                        }
                        addRecommendationEntries(searchHits);
                    }
                });
    }

    public void cleanUp() {
        // Releases the ad first, then cancels any request still running.
        destroyPromotion();
        mRequester.cancel();
    }

    private void destroyPromotion() {
        // mPromotedSuggestionEntry is cleared here, so a later addRecommendationEntries does not
        // add this entry and a later load can fetch a fresh promotion.
        if (mPromotedSuggestionEntry != null) {
            NativeAd nativeAd = mPromotedSuggestionEntry.getNativeAd();
            nativeAd.unregisterView();
            nativeAd.destroy();
            mPromotedSuggestionEntry = null;
        }
    }

    public void reloadPersonalizedRecommendations(final Context context) {
        // The heading stays, since only result types are removed.
        removeRecommendations();
        mCache.clear(new SuggestionCache.SuggestionClearListener() {
            @Override
            public void onCacheCleared() {
                // Runs after deletion finishes, so the following cache read finds no suggestions
                // file.
                createPromotionAndLoadSuggestions(context, true);
            }
        });
    }

    private void removeRecommendations() {
        // Counts before and after removal give the number removed, which is reported as the last
        // positions; 12 rows with 4 removed gives itemRangeRemoved(8, 4).
        int positionStart = mSuggestionEntries.getCount();
        mSuggestionEntries.removeTypes(SearchEntry.Type.ONLINE_SEARCH_RESULT,
                SearchEntry.Type.PROMOTED_SEARCH_RESULT);
        int finalPosition = mSuggestionEntries.getCount();
        int removedCount = positionStart - finalPosition;
        mNotifyContainerChanged.itemRangeRemoved(finalPosition, removedCount);
    }

    public static void trackOnlineSearchAction(String value, UserSettings userSettings) {
        // The event category depends on whether automatic desktop mode is on; the label is empty
        // and the value is 1.
        String category = userSettings.isAutomaticDesktopEnabled() ?
                "ModernMode_Search" :
                "ClassicMode_Search";
        TrackingUtil.sendEvent(category, value, "", 1L);
    }

    public void update(Context context) {
        // Drops rows for apps that have been installed since they were shown; the container is
        // rewritten only when the count changes.
        ArrayList<SuggestionEntry> entries = mSuggestionEntries.get(SuggestionEntry.class);
        if (!entries.isEmpty()) {
            ArrayList<SuggestionEntry> current = filterInstalledApps(context, entries);
            boolean setChanged = (current.size() != entries.size());
            if (setChanged) {
                // The remaining entries are re-added at the end and a full data-set change is sent
                // instead of range updates.
                mSuggestionEntries.removeTypes(SearchEntry.Type.ONLINE_SEARCH_RESULT);
                mSuggestionEntries.addAll(current);
                mNotifyContainerChanged.dataSetChanged();
            }
        }
    }

    public static ArrayList<SuggestionEntry> filterInstalledApps(
            Context context, ArrayList<SuggestionEntry> entries) {
        // Works on a copy so the caller's list keeps all entries; installed packages are removed
        // through the iterator to avoid concurrent modification.
        ArrayList<SuggestionEntry> responseEntries = new ArrayList<>(entries);
        PackageManager packageManager = context.getPackageManager();
        Iterator<SuggestionEntry> iterator = responseEntries.iterator();
        while (iterator.hasNext()) {
            SuggestionEntry entry = iterator.next();
            String packageName = entry.getPackageName();
            if (isInstalled(packageManager, packageName)) {
                iterator.remove();
            }
        }
        return responseEntries;
    }

    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            // Flag 0 asks for basic package info only; a NameNotFoundException means the package
            // is not installed.
            return packageManager.getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Passed to onRequestLocation; the host answers with whether location may be used.
     */
    public interface PermissionRequestCallback {
        public void onRequestComplete(boolean success);
    }

}

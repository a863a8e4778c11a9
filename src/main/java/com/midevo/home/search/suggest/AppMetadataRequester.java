/*
 * Fetches app recommendations in the background and delivers them through a callback. request
 * cancels any earlier work, then optionally waits for a location callback before it starts a
 * SearchTask on the shared thread pool. The task requests successive pages of the "recommend"
 * endpoint, removes installed apps, trims the list to the requested size and returns it on the
 * main thread. mPendingLocationGetter and mSearchTask track the latest request, so cancel and a
 * new request can suppress older results.
 */
package com.midevo.home.search.suggest;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.midevo.home.search.entry.SuggestionEntry;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.storage.StorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class AppMetadataRequester implements Requester {
    private static final String TAG = AppMetadataRequester.class.getName();
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);
    /**
     * Read once, when the class loads, and sent as the Api-Key header on every connection.
     */
    private static final String REQUEST_PROPERTY_API_KEY_VALUE = ApiConstants.getKey();

    private SearchTask mSearchTask;
    private LocationUtil.LocationGetter mPendingLocationGetter;

    @Override
    public void request(Context context, int maxRecommendations, boolean useLocation, boolean useGenres, SuggestionRequestCallback callback) {
        // Clears any pending location wait and any unfinished task first, so only this request is
        // left to report.
        cancel();
        if (useLocation) {
            requestLocationLock(context, maxRecommendations, useGenres, callback);
        } else {
            run(context, maxRecommendations, false, useGenres, callback, 0);
        }
    }

    /**
     * The callback can arrive up to 15 seconds later, or after a later request. A callback from a
     * request that has since been cancelled or superseded is ignored.
     */
    private void requestLocationLock(final Context context, final int maxRecommendations, final boolean useGenres, final SuggestionRequestCallback callback) {
        LocationUtil.LocationGetter locationGetter = new LocationUtil.LocationGetter() {
            @Override
            public void onLocationReceived(Location location) {
                // Identity check: cancel or a newer request replaces or clears
                // mPendingLocationGetter, which makes this stale callback return without running.
                if (mPendingLocationGetter != this) {
                    return;
                }
                mPendingLocationGetter = null;
                // The received Location is not passed on; addLocation later reads the last known
                // location again, and this flag only decides whether it is looked up.
                boolean useLocation = location != null;
                run(context, maxRecommendations, useLocation, useGenres, callback, 0);
            }
        };

        mPendingLocationGetter = locationGetter;
        LocationUtil.getLocationAsync(context, locationGetter);
    }

    private void run(Context context, int maxRecommendations, boolean useLocation, boolean useGenres, SuggestionRequestCallback callback, int page) {
        // Searches always start from page 0 here, because both callers pass 0.
        mSearchTask = new SearchTask(context, maxRecommendations, useLocation, useGenres, callback, page);
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel() {
        mPendingLocationGetter = null;
        // A finished task is left in place; the field is nulled only when a running task is
        // cancelled.
        if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
    }

    private static class SearchTask extends AsyncTask<Void, Void, ArrayList<SuggestionEntry>> {
        private final Context mContext;
        private final boolean mIncludeLocation;
        private final boolean mIncludeGenres;
        private final SuggestionRequestCallback mCallback;
        private final int mPage;
        private final int mMaxAmountOfRecommendations;

        public SearchTask(Context context, int maxRecommendations, boolean includeLocation, boolean includeGenres, SuggestionRequestCallback callback, int page) {
            mContext = context;
            mIncludeLocation = includeLocation;
            mIncludeGenres = includeGenres;
            mCallback = callback;
            mPage = page;
            mMaxAmountOfRecommendations = maxRecommendations;
        }

        @Override
        protected ArrayList<SuggestionEntry> doInBackground(Void... params) {
            ArrayList<SuggestionEntry> fetchedEntries = new ArrayList<>();
            int page = mPage;

            AppMetadataQuery query = getQuery(mContext, mIncludeLocation, mIncludeGenres);
            // At most five pages (0 to 4) are requested. Example: max 10 asks for 20 per page; if
            // filtering leaves 6 on page 0 and 7 on page 1, the total of 13 ends the loop.
            while (fetchedEntries.size() < mMaxAmountOfRecommendations && !isCancelled() && page < 5) {
                query = updateQueryPage(query, page);
                fetchedEntries.addAll(fetch(query));
                page++;
            }

            // Continuing that example, the 13 entries are cut back to the first 10.
            if (fetchedEntries.size() > mMaxAmountOfRecommendations) {
                // Remove overflow
                fetchedEntries.subList(mMaxAmountOfRecommendations, fetchedEntries.size()).clear();
            }

            return fetchedEntries;
        }

        private ArrayList<SuggestionEntry> fetch(AppMetadataQuery query) {
            HttpsURLConnection urlConnection = null;
            ArrayList<SuggestionEntry> fetchedEntries = new ArrayList<>();

            try {
                URL url = query.build();
                urlConnection = setupConnection(url);

                urlConnection.connect();
                // A non-200 response contributes no entries and raises no error, so the loop
                // simply moves on to the next page.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    fetchedEntries.addAll(readData(urlConnection));
                }
            } catch (IOException e) {
                // Malformed URLs, timeouts and other I/O failures are reported to tracking and
                // then treated as an empty page.
                TrackingUtil.trackException(e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return fetchedEntries;
        }

        private ArrayList<SuggestionEntry> readData(HttpsURLConnection urlConnection) throws IOException {
            ArrayList<SuggestionEntry> fetchedEntries = new ArrayList<>();
            try (InputStream in = urlConnection.getInputStream();) {
                final String response = IOUtils.toString(in, "UTF-8");

                // Skips parsing and filtering when the task was cancelled during the download.
                if (!isCancelled()) {
                    ArrayList<SuggestionEntry> parsedEntries = AppMetadataParser.parse(response);
                    // Filtering happens per page, so each page's count already excludes installed
                    // apps before it is compared with the maximum.
                    fetchedEntries.addAll(OnlineSuggestions.filterInstalledApps(mContext, parsedEntries));
                }
            }
            return fetchedEntries;
        }

        @Override
        protected void onPostExecute(ArrayList<SuggestionEntry> searchEntries) {
            // The cancelled branch reports an empty list instead of the partial results.
            if (!isCancelled()) {
                mCallback.onSuggestionRequestCompleted(searchEntries);
            } else {
                mCallback.onSuggestionRequestCompleted(new ArrayList<SuggestionEntry>());
            }
        }

        private HttpsURLConnection setupConnection(URL url) throws IOException {
            HttpsURLConnection urlConnection;
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.addRequestProperty("Accept-Language", "en_US");
            urlConnection.addRequestProperty("Api-Key", REQUEST_PROPERTY_API_KEY_VALUE);
            // The same 15-second limit applies separately to connecting and to reading.
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            return urlConnection;
        }

        /**
         * Because setPage mutates the query and returns it, the same instance is reused for every
         * page and only its page parameter changes.
         */
        private AppMetadataQuery updateQueryPage(AppMetadataQuery query, int page) {
            return query.setPage(page);
        }

        private AppMetadataQuery getQuery(Context context, boolean withLocation, boolean withGenres) {
            int fetchCount = getFetchCount();
            AppMetadataQuery query = new AppMetadataQuery("recommend")
                    .maxHits(fetchCount);

            if (withGenres) {
                PopularGenreManager genreStorage = StorageManager.getGenreManager(context);
                List<String> genres = genreStorage.get();

                // The genres parameter is left out when no genres are stored.
                if (!genres.isEmpty()) {
                    query.addGenres(genres);
                }
            }

            if (withLocation) {
                query.addLocation(context);
            }
            return query;
        }

        private int getFetchCount() {
            return ApiConstants.getNumberOfRecommendationsToFetch(mMaxAmountOfRecommendations);
        }
    }
}

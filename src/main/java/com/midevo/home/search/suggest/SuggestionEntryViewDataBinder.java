/*
 * Binds a search suggestion into a list row, filling the title, genre text, up to five rating
 * stars and an icon taken from the bitmap cache. Online search results show their own genre and
 * rating. Promoted entries show a sponsored label, call-to-action text and the ad's star rating,
 * and register a click view with the native ad. A click on the row goes to the registered ad view
 * when one is set. Otherwise the listener gets a query formatted from the package name, plus the
 * genre, so bind has to run before clicks do anything.
 */
package com.midevo.home.search.suggest;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.midevo.home.R;
import com.midevo.home.search.SearchAdapter;
import com.midevo.home.search.SelfUpdatingIconBitmapCache;
import com.midevo.home.search.binding.SearchViewDataBinder;
import com.midevo.home.search.entry.PromotedSuggestionEntry;
import com.midevo.home.search.entry.SearchEntry;
import com.midevo.home.search.entry.SuggestionEntry;
import com.midevo.home.settings.UserSettings;

import java.security.InvalidParameterException;

public class SuggestionEntryViewDataBinder extends SearchViewDataBinder implements View.OnClickListener {
    /**
     * IDs of the five star views, in display order. Star i is shown when the rounded rating is
     * greater than i.
     */
    private static final int[] RATING_STARS = new int[] {
        R.id.rating_star_one,
        R.id.rating_star_two,
        R.id.rating_star_three,
        R.id.rating_star_four,
        R.id.rating_star_five
    };

    private final TextView mTitle;
    private final ImageView mIcon;
    private final ImageView[] mRatingStars;
    private final SearchAdapter.SearchSuggestionEventListener mListener;
    private final TextView mGenreView;
    private final TextView mCallToAction;
    private final View mFacebookClickView;

    /**
     * Replaced on every bind. While it is null or empty, clicks are ignored unless an ad view is
     * registered.
     */
    private String mPackageName;
    private final SelfUpdatingIconBitmapCache mDownloader;
    private String mGenre;
    /**
     * Click view last registered with a native ad. It is reset to null when an online result is
     * bound, and while it is non-null, row clicks are delegated to it.
     */
    private View mRegisteredAdView = null;
    private final UserSettings mUserSettings;

    public SuggestionEntryViewDataBinder(final View viewRoot,
                                         final SearchAdapter.SearchSuggestionEventListener suggestionEventListener,
                                         final SelfUpdatingIconBitmapCache downloader,
                                         final UserSettings userSettings) {
        super(viewRoot);

        mTitle = (TextView)viewRoot.findViewById(R.id.suggestion_title);
        mIcon = (ImageView)viewRoot.findViewById(R.id.suggestion_icon);
        mRatingStars = new ImageView[RATING_STARS.length];
        for (int i = 0; i < RATING_STARS.length; i++) {
            mRatingStars[i] = (ImageView)viewRoot.findViewById(RATING_STARS[i]);
        }
        mListener = suggestionEventListener;
        mGenreView = (TextView)viewRoot.findViewById(R.id.suggestion_genre);
        mCallToAction = (TextView) viewRoot.findViewById(R.id.suggestion_call_to_action);
        mFacebookClickView = viewRoot.findViewById(R.id.facebook_click_view);
        mDownloader = downloader;
        mUserSettings = userSettings;

        // The whole row takes clicks and routes them through onClick below.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // With an ad view registered, the click is replayed on that view so the native ad handles
        // it and the suggestion listener is not called.
        if (mRegisteredAdView != null) {
            mRegisteredAdView.callOnClick();
        } else if (mListener != null && !TextUtils.isEmpty(mPackageName)) {
            OnlineSuggestions.trackOnlineSearchAction("SearchRecommendedClicked", mUserSettings);
            String sNoEscape = SuggestionEntry.formatQuery(mPackageName);
            mListener.onSuggestionClick(sNoEscape, mGenre);
        }
    }

    @Override
    public void bind(final SearchEntry searchEntry) throws InvalidParameterException {
        // Rejects entries that are not SuggestionEntry before the cast below.
        checkSearchEntryTypeAndThrow(searchEntry, SuggestionEntry.class);
        final SuggestionEntry entry = (SuggestionEntry) searchEntry;

        String label = entry.getLabel();
        mTitle.setText(label);
        // Stays 0.0 for entries that are neither online results nor promoted, and updateStars then
        // hides all stars.
        double rating = 0.0;
        mGenre = entry.getGenre();
        // Online results take their rating and genre from the entry. Promoted entries take them
        // from the ad. Any other entry keeps rating 0.0 and leaves the genre view and ad
        // registration untouched.
        if (searchEntry.getType() == SearchEntry.Type.ONLINE_SEARCH_RESULT) {
            rating = entry.getRating();
            mGenreView.setText(mGenre);
            mRegisteredAdView = null;
        } else if (entry instanceof PromotedSuggestionEntry) {
            rating = bindPromotedEntry((PromotedSuggestionEntry) entry, rating);
        }

        updateStars(rating);

        mPackageName = entry.getPackageName();

        // The bitmap is stored on the entry as well as shown in the row.
        final Bitmap iconBitmap = mDownloader.getIconBitmap(entry);
        entry.setIcon(iconBitmap);
        mIcon.setImageBitmap(iconBitmap);
    }

    /**
     * Returns the ad's star rating when the ad has one, otherwise the rating passed in, which bind
     * sets to 0.0.
     */
    private double bindPromotedEntry(PromotedSuggestionEntry entry, double rating) {
        mGenreView.setText(R.string.sponsored_string);
        mCallToAction.setText(entry.getCallToAction());
        NativeAd nativeAd = entry.getNativeAd();
        NativeAd.Rating adStarRating = nativeAd.getAdStarRating();
        if (adStarRating != null) {
            rating = adStarRating.getValue();
        }
        // If this holder's click view is not yet the registered one, the ad is unregistered from
        // any earlier view and registered on the click view. A rebind of a holder already
        // registered skips both calls.
        if (mFacebookClickView != mRegisteredAdView) {
            nativeAd.unregisterView();
            nativeAd.registerViewForInteraction(mFacebookClickView);
            mRegisteredAdView = mFacebookClickView;
        }
        return rating;
    }

    /**
     * Ratings of 1.0 or less hide all stars. Otherwise the rating is rounded to the
     * nearest whole star, for example 3.6 shows four stars and 4.4 shows four.
     */
    private void updateStars(double rating) {
        // Math.round takes halves upward, so 2.5 shows three stars and 1.2 shows one. A value
        // above 5 still shows only five, because there are only five views.
        final int ratingStar = rating > 1.0 ? (int) Math.round(rating) : 0;
        for (int i = 0; i < RATING_STARS.length; i++) {
            // For example, ratingStar 3 makes indices 0 to 2 visible and removes 3 and 4 from the
            // layout.
            final boolean visibility = ratingStar > i;
            final int visible = visibility ? View.VISIBLE : View.GONE;
            mRatingStars[i].setVisibility(visible);
        }
    }
}

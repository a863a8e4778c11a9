/*
 * Contract for fetching up to recommendationCount suggestions through a callback, with location
 * and genre flags, and for cancelling a pending fetch.
 */
package com.midevo.home.search.suggest;

import android.content.Context;

public interface Requester {

    public void request(Context context, int recommendationCount, boolean locationPermitted,
            boolean includeGenres, SuggestionRequestCallback callback);

    public void cancel();

}

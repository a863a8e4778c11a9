/*
 * Callbacks from OnlineSuggestions to its host: load started, load finished, and a location
 * request answered through the passed callback.
 */
package com.midevo.home.search.suggest;

public interface OnlineSuggestionsStatusCallback {
    void onRequestLocation(OnlineSuggestions.PermissionRequestCallback callback);
    void onOnlineSuggestionsLoaded();
    void onOnlineSuggestionsLoadStarted();
}

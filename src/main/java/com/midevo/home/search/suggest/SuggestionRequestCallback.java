/*
 * Callback through which a suggestion request hands back its list of entries.
 */
package com.midevo.home.search.suggest;

import com.midevo.home.search.entry.SuggestionEntry;

import java.util.List;

public interface SuggestionRequestCallback {
    void onSuggestionRequestCompleted(final List<SuggestionEntry> entries);
}

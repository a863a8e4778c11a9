/*
 * Pair of callbacks marking the start and end of a user interaction.
 */
package com.midevo.home.ui.pageview;

public interface PageViewInteractionListener {
    void onInteractionStart();
    void onInteractionEnd();
}

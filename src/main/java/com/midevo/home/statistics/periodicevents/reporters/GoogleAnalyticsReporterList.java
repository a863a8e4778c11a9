/*
 * Builds the fixed set of periodic reporters, each bound to the given context, in the order the
 * checker's background task calls them. Each call returns a new list, and that list cannot be
 * modified.
 */
package com.midevo.home.statistics.periodicevents.reporters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalyticsReporterList {

    public static List<GoogleAnalyticsReporter> getReporters(Context context) {
        List<GoogleAnalyticsReporter> reporters = new ArrayList<>(5);
        reporters.add(new AppTraySortModeGoogleAnalyticsReporter(context));
        reporters.add(new HomeModeGoogleAnalyticsReporter(context));
        reporters.add(new AutoArrangeItemsGoogleAnalyticsReporter(context));
        reporters.add(new PageTransitionGoogleAnalyticsReporter(context));
        reporters.add(new ShowKeyboardInSearchAppsGoogleAnalyticsReporter(context));
        reporters.add(new OnlineSearchGoogleAnalyticsReporter(context));
        return Collections.unmodifiableList(reporters);
    }

}

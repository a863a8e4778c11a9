/*
 * One periodic statistic; the report-time checker calls reportDataToGoogle from a background task.
 */
package com.midevo.home.statistics.periodicevents.reporters;

public interface GoogleAnalyticsReporter {

    void reportDataToGoogle();

}

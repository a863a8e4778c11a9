package com.midevo.home.configuration;

import android.util.Log;

import com.midevo.home.util.HomeDebug;

public class ConfigExceptionHandler {

    /**
     * Joins the tag, each extra and the stack trace, with every extra followed by a comma. For
     * example, tag "json_config" and extras 3 and "a" give "json_config,3,a," plus the trace. A
     * null extra appends "null".
     */
    private static String buildExceptionDescription(String analyticsTag, Throwable exception,
            Object... extra) {
        StringBuilder exceptionDescription = new StringBuilder();
        exceptionDescription.append(analyticsTag);
        exceptionDescription.append(",");
        for (Object o : extra) {
            exceptionDescription.append(o);
            exceptionDescription.append(",");
        }
        exceptionDescription.append(HomeDebug.getStackTrace(exception));
        return exceptionDescription.toString();
    }

    /**
     * Logs the exception and throws a {@link ConfigException}
     *
     * @param exception The exception to be logged
     * @param extra Extra arguments
     * @throws ConfigException always, carrying the built description
     */
    public static void trackAndThrowException(Throwable exception, String name, Object... extra)
            throws ConfigException {
        // The logged text and the thrown message are the same string, so the caller gets the full
        // stack trace in getMessage().
        String exceptionDescription = buildExceptionDescription("json_config", exception, extra);
        Log.w(name, exceptionDescription);
        throw new ConfigException(exceptionDescription);
    }

    /**
     * Logs the exception.
     *
     * @param exception The exception to be logged
     * @param extra Extra arguments
     */
    public static void trackException(Throwable exception, String name, Object... extra) {
        String exceptionDescription = buildExceptionDescription("json_config", exception, extra);
        Log.w(name, exceptionDescription);
    }
}

package com.midevo.gagtmhelper;

import android.content.Context;

/**
 * Turns throwables into Google Analytics exception descriptions and pushes them through
 * GaGtmUtils. A description reads "RootCause (@Class:method:line) {thread}", where the frame is
 * the first one in the app's own package, or the top frame when there is none.
 */
public class GaGtmExceptionParser {

    /**
     * Null until enableExceptionParsing runs; until then the description names the top frame.
     * Volatile because crashes may be reported from any thread.
     */
    private static volatile String sPackageName;

    /**
     * From now on, the description of a reported exception names its first frame in this app's
     * package. Uncaught exceptions are reported by the app's own handler (TrackingUtil).
     */
    public static void enableExceptionParsing(Context context) {
        sPackageName = context.getPackageName();
    }

    public static void generateCrash(Thread thread, Throwable throwable) {
        GaGtmUtils.getInstance().pushException(getDescription(thread, throwable));
    }

    private static String getDescription(Thread thread, Throwable throwable) {
        Throwable cause = throwable;
        // Only the deepest cause is described; the exceptions that wrap it are not named.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StackTraceElement[] trace = cause.getStackTrace();
        // With an empty stack trace the "(@...)" part is left out.
        StackTraceElement frame = trace.length > 0 ? trace[0] : null;
        for (StackTraceElement element : trace) {
            // This is a prefix match, so classes in subpackages of the app's package count as its
            // own.
            if (sPackageName != null && element.getClassName().startsWith(sPackageName)) {
                frame = element;
                break;
            }
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        if (frame != null) {
            String className = frame.getClassName();
            // Only the part after the last dot is kept, so "com.a.B$C" becomes "B$C".
            sb.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber()).append(')');
        }
        // Without a thread the "{...}" part is left out.
        if (thread != null) {
            sb.append(" {").append(thread.getName()).append('}');
        }
        return sb.toString();
    }
}

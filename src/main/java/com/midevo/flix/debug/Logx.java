package com.midevo.flix.debug;

import android.util.Log;

/**
 * Extended logging class with special formatting
 * targeted for query and troubleshooting.
 *
 *
 * Basic functionality available:
 * <ul>
 *  <li>Global enabling and disabling of logging.</li>
 *  <li>Log level support: error, warning and debug
 *      (conforming to corresponding support in android.util.Log).</li>
 *  <li>Customizable log prefix to improve findability of logging.</li>
 *  <li>Automated method name inside logging for facilitated code inspection. Including thread name.</li>
 * </ul>
 * Advanced usage:
 * <ul>
 *  <li>Fast log method available. No stack trace analysis and formatting done
 *      - just passes on the log message. This will result in faster execution
 *      but also a lot less clutter on logcat.</li>
 *  <li>Making the line clickable is supported by adding the link at the end of the logging string.
 *      Class, method, file name and line number included.</li>
 *  <li>Customizable short log method available minimizing footprint on logcat
 *      (for messages that might happen often, but hard to get noticed anyway).</li>
 *  <li>Log method for empty messages (logging with line break).
 *      It often makes the logcat output a lot easier to handle
 *      and visually keep track of specific sequences.</li>
 * </ul>
 */
public class Logx {

    static boolean sLoggingEnabled;
    static String sLogTag;
    static String sPrefix;
    static boolean sFastLogging;
    static boolean sShowThreadName;
    static boolean sShowMethodName;
    static boolean sClickable;

    static {
        // Defaults are set through the setters so the prefix gets its trailing-space
        // normalization.
        setLoggingEnabled(true);
        setLogTag(Logx.class.getSimpleName());
        setPrefix("###");
        setShowThreadName(true);
        setShowMethodName(true);
        setClickable(false);
        setFastLogging(false);
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void setLogTag(String logTag) {
        Logx.sLogTag = logTag;
    }

    /**
     * A null or empty prefix is stored as "", which turns off prefixing; any other prefix gets one
     * trailing space.
     */
    public static void setPrefix(String prefix) {
        Logx.sPrefix =
                (prefix == null || prefix.length() == 0) ? "" :
                        prefix + " ";
    }

    public static void setFastLogging(boolean fastLogging) {
        Logx.sFastLogging = fastLogging;
    }

    public static void setShowThreadName(boolean showThreadName) {
        Logx.sShowThreadName = showThreadName;
    }

    public static void setShowMethodName(boolean showMethodName) {
        Logx.sShowMethodName = showMethodName;
    }

    public static void setClickable(boolean clickable) {
        Logx.sClickable = clickable;
    }

    /**
     * callerStackDepth counts frames from this method: 0 is formatMessage, 1 is the Log method and
     * 2 is its caller. Fast logging skips everything, prefix included.
     */
    static String formatMessage(String message, int callerStackDepth, boolean detailedInfo) {
        if (Logx.sFastLogging) {
            return message;
        }
        StringBuilder buffer = new StringBuilder();

        if (Logx.sPrefix.length() != 0) {

            buffer.append(Logx.sPrefix);

            // Add prefix also after each line break.
            message = message.replace("\n", "\n" + Logx.sPrefix);
        }
        if (detailedInfo) {
            boolean needCallerInfo = (sShowMethodName || sClickable);

            StackTraceElement caller = null;
            if (needCallerInfo) {
                // Stack capture happens only when caller info is shown, since it is the costly
                // part.
                caller = new Throwable().getStackTrace()[callerStackDepth];
            }

            if (needCallerInfo || sShowThreadName) {
                if (sShowThreadName) {
                    buffer.append("[").append(Thread.currentThread().getName()).append("] ");
                }
                if (sShowMethodName) {
                    String callingClass = caller.getClassName();
                    int iClassName = callingClass.lastIndexOf('.');
                    buffer.append(callingClass.substring(iClassName + 1)).append(".");
                    buffer.append(caller.getMethodName()).append("()");
                }

                // Remove any trailing white space when no caller info (if thread name and no method info).
                int lastPosition = buffer.length() - 1;
                if (lastPosition >= 0 && buffer.charAt(lastPosition) == ' ') {
                    buffer.setLength(lastPosition);
                }

                buffer.append(": ").append(message);

                if (sClickable) {
                    String spaces = "                                                                                                                                                              ";
                    // Pads the message toward a fixed column so the "at" links line up; long lines
                    // still get at least four spaces.
                    int nbrOfSpaces = Math.max(4, spaces.length() - buffer.length()); // Leave at least four spaces.
                    buffer.append(spaces, 0, nbrOfSpaces); // Just reuse the spaces string.
                    buffer.append(" at ");
                    // The "(File.java:line)" form is what logcat viewers turn into a clickable
                    // source link.
                    String atString = caller.getClassName() + "." + caller.getMethodName() + "("
                            + caller.getFileName() + ":"
                            + caller.getLineNumber();
                    buffer.append(atString);
                    buffer.append(")");
                }
                message = buffer.toString();
                
            } else {
                buffer.append(message);
                message = buffer.toString();
            }
        } else {
            buffer.append(message);
            message = buffer.toString();
        }

        return message;
    }

    public static void e(String message) {
        if (sLoggingEnabled) {
            android.util.Log.e(sLogTag, formatMessage(message, 2, true));
        }
    }

    public static void w(String message) {
        if (sLoggingEnabled) {
            android.util.Log.w(sLogTag, formatMessage(message, 2, true));
        }
    }

    public static void d(String message) {
        if (sLoggingEnabled) {
            android.util.Log.d(sLogTag, formatMessage(message, 2, true));
        }
    }

    public static class Short {

        public static void e(String message) {
            if (Logx.sLoggingEnabled) {
                android.util.Log.e(Logx.sLogTag, formatMessage(message, 2, false));
            }
        }

        public static void w(String message) {
            if (Logx.sLoggingEnabled) {
                android.util.Log.w(Logx.sLogTag, formatMessage(message, 2, false));
            }
        }

        public static void i(String message) {
            if (Logx.sLoggingEnabled) {
                android.util.Log.i(Logx.sLogTag, formatMessage(message, 2, false));
            }
        }

        /**
         * An empty message gives a line holding only the prefix, used as a separator.
         */
        public static void d() {
            if (Logx.sLoggingEnabled) {
                android.util.Log.d(Logx.sLogTag, formatMessage("", 2, false));
            }
        }

        public static void d(String message) {
            if (Logx.sLoggingEnabled) {
                android.util.Log.d(Logx.sLogTag, formatMessage(message, 2, false));
            }
        }
    }
}

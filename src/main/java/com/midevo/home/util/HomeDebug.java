package com.midevo.home.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for log tags and debug strings.
 */
public class HomeDebug {

    /**
     * Longest tag that android.util.Log accepts on every supported platform level.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private HomeDebug() {
    }

    /**
     * Returns the log tag of a class: its simple name, cut to the length Log accepts.
     */
    public static String makeLogTag(Class<?> cls) {
        final String tag = cls.getSimpleName();
        // Example: a 30 character simple name keeps its first 23 characters.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    /**
     * Returns the stack trace of throwable, with its causes, as printed by printStackTrace.
     */
    public static String getStackTrace(Throwable throwable) {
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Formats a component like ComponentName.flattenToShortString: "pkg/.Cls" when the class lies
     * in the package, otherwise "pkg/class". Null names are printed as "null".
     */
    public static String getShortComponentString(String packageName, String className) {
        // The trailing dot keeps the full name when the package only shares a prefix. Example:
        // "com.ab" and "com.abc.X" give "com.ab/com.abc.X".
        if (className != null && className.startsWith(packageName + ".")) {
            // Cutting at packageName's length keeps the leading dot. Example: "com.a" and
            // "com.a.b.C" give "com.a/.b.C".
            className = className.substring(packageName.length());
        }
        return packageName + "/" + className;
    }
}

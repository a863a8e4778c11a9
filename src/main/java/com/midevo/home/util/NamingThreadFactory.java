package com.midevo.home.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A thread factory creating threads with the specified name and the default thread name in square
 * brackets.
 */
public class NamingThreadFactory implements ThreadFactory {
    private final ThreadFactory mDefaultFactory = Executors.defaultThreadFactory();

    private final String mName;

    public NamingThreadFactory(final String name) {
        mName = name;
    }

    @Override
    public Thread newThread(final Runnable r) {
        // Each thread comes from the default factory, so priority, daemon status and group stay as
        // that factory sets them; only the name is changed.
        Thread thread = mDefaultFactory.newThread(r);
        String original = thread.getName();
        // For example, a name of "Loader" gives "Loader [pool-1-thread-1]", keeping the default
        // name for telling threads of one pool apart.
        thread.setName(mName + " [" + original + "]");
        return thread;
    }
}

package com.midevo.home.resourceprovider;

import android.net.Uri;

/**
 * BadgeProviderContract describes the badge resource provider public API.
 */
public final class BadgeProviderContract {

    /**
     * The authority must match the one registered with sUriMatcher in HomeResourceProvider.
     */
    private static final Uri BASE_URI = Uri.parse("content://com.midevo.home.resourceprovider");

    /**
     * The resource URI.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "badge");
}

// Stand-in for Google Play services Tag Manager (play-services-tagmanager is not served by a
// registry here): hands out the data layer and loads containers from the app's default-container
// raw resource (a plain JSON object of key -> value); no Tag Manager server is contacted.
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {

    private static TagManager sInstance;

    private final Context mContext;
    private final DataLayer mDataLayer = new DataLayer();

    private TagManager(Context context) {
        mContext = context;
    }

    /** One instance per application; a new application (as in each Robolectric test) gets a new one. */
    public static synchronized TagManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new TagManager(appContext);
        }
        return sInstance;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    /**
     * @return the holder of the container read from defaultContainerResourceId; its container is
     *         null when the resource could not be read
     */
    public ContainerHolder loadContainerPreferNonDefault(String containerId,
            int defaultContainerResourceId) {
        // Ignores containerId and returns at once; Tag Manager gives a PendingResult loaded
        // asynchronously.
        return new ContainerHolder(mContext, defaultContainerResourceId);
    }
}

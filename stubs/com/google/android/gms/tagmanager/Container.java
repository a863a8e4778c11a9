// Stand-in for Google Play services Tag Manager (play-services-tagmanager is not served by a
// registry here): a loaded container, i.e. the values of a plain JSON object (key -> value) read
// from the app's default-container raw resource.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {

    private final JSONObject mValues;
    private final long mLastRefreshTime;

    Container(JSONObject values, long lastRefreshTime) {
        mValues = values;
        mLastRefreshTime = lastRefreshTime;
    }

    /** @return the value of the key as a string, or "" when the container has no such key */
    public String getString(String key) {
        return mValues.optString(key, "");
    }

    /** @return when this container was loaded, in System.currentTimeMillis() time */
    public long getLastRefreshTime() {
        return mLastRefreshTime;
    }
}

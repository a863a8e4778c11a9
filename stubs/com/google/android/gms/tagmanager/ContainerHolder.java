// Stand-in for Google Play services Tag Manager (play-services-tagmanager is not served by a
// registry here): holds the container loaded from the default-container raw resource. There is
// no Tag Manager server, so refresh() loads that resource again and reports the new container to
// the ContainerAvailableListener.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ContainerHolder {

    private static final String LOG_TAG = "ContainerHolder";

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    private final Context mContext;
    private final int mDefaultContainerResourceId;
    private Container mContainer;
    /** Counts the loads; reported as the container version. */
    private int mVersion;
    private ContainerAvailableListener mListener;

    ContainerHolder(Context context, int defaultContainerResourceId) {
        mContext = context;
        mDefaultContainerResourceId = defaultContainerResourceId;
        load();
    }

    /** @return the loaded container, or null when the resource could not be read */
    public synchronized Container getContainer() {
        return mContainer;
    }

    public synchronized void setContainerAvailableListener(ContainerAvailableListener listener) {
        mListener = listener;
    }

    public void refresh() {
        ContainerAvailableListener listener;
        String version;
        synchronized (this) {
            // Reloads the raw resource and calls the listener before returning; Tag Manager's
            // refresh asks its server asynchronously.
            if (!load()) {
                return;
            }
            listener = mListener;
            version = Integer.toString(mVersion);
        }
        if (listener != null) {
            listener.onContainerAvailable(this, version);
        }
    }

    private boolean load() {
        try (InputStream in = mContext.getResources().openRawResource(mDefaultContainerResourceId)) {
            JSONObject values = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            mContainer = new Container(values, System.currentTimeMillis());
            mVersion++;
            return true;
        } catch (Resources.NotFoundException | IOException | JSONException e) {
            Log.w(LOG_TAG, "Cannot load the default container", e);
            return false;
        }
    }
}

package com.midevo.gagtmhelper;

import android.content.Context;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

/**
 * Loads the Google Tag Manager container and pushes the app's events, screens and exceptions to
 * the data layer. Nothing is pushed while the analytics system setting, as last read by
 * GaGtmSystemSetting.readAndSetSomcGa, is off, or before init.
 */
public class GaGtmUtils {

    private static GaGtmUtils sInstance;

    private ContainerHolder mContainerHolder;
    private DataLayer mDataLayer;

    public interface OnContainerLoadedListener {
        void onContainerLoaded(boolean success);
    }

    /**
     * Lazily created; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized GaGtmUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GaGtmUtils();
        }
        return sInstance;
    }

    /**
     * Loads the container and reports the result to the listener. Only the default container in
     * defaultContainerRes can be loaded, so there is no fresher one to prefer and no network load
     * to time out.
     */
    public void init(Context context, String containerId, int defaultContainerRes,
            boolean preferFresh, int timeoutSeconds, OnContainerLoadedListener listener) {
        TagManager tagManager = TagManager.getInstance(context);
        // The data layer is set before the container loads. Pushes therefore reach it even if no
        // container is found, as long as the setting allows them.
        mDataLayer = tagManager.getDataLayer();
        mContainerHolder = tagManager.loadContainerPreferNonDefault(containerId,
                defaultContainerRes);
        // Success only means the holder has a container. The tracking id is pushed only then, and
        // the listener is called on the caller's thread in both cases.
        boolean success = mContainerHolder.getContainer() != null;
        if (success) {
            setContainerDefaults();
        }
        listener.onContainerLoaded(success);
    }

    public ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * Pushes the container's GA tracking id to the data layer, so the hits that follow go to the
     * property the current container names.
     */
    public void setContainerDefaults() {
        // This needs a loaded container, or getContainer() returns null and this line throws. init
        // calls it only on success.
        push(DataLayer.mapOf("trackingId",
                mContainerHolder.getContainer().getString("trackingId")));
    }

    public void pushEvent(String category, String action, String label, long value) {
        push(DataLayer.mapOf("event", "trackEvent", "eventCategory", category,
                "eventAction", action, "eventLabel", label, "eventValue", value));
    }

    public void pushAppView(String screen) {
        push(DataLayer.mapOf("event", "openScreen", "screenName", screen));
    }

    public void pushException(String description) {
        push(DataLayer.mapOf("event", "exception", "exceptionDescription", description));
    }

    private void push(Map<String, Object> update) {
        // Pushes made before init or while the setting is off are dropped, not queued.
        if (mDataLayer != null && GaGtmSystemSetting.isSetEnabled()) {
            mDataLayer.push(update);
        }
    }
}

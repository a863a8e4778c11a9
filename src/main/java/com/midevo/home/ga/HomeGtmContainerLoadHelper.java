/*
 * Sets up analytics at startup: reads the GA system setting, enables tracking to match it, turns
 * on exception parsing, then initializes the shared GaGtmUtils instance with a container id and a
 * bundled default container resource. When that load reports success, a listener is attached to
 * the container holder so that container defaults are applied when a container becomes available.
 * On failure only a warning is logged.
 */
package com.midevo.home.ga;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.midevo.gagtmhelper.GaGtmExceptionParser;
import com.midevo.gagtmhelper.GaGtmSystemSetting;
import com.midevo.gagtmhelper.GaGtmUtils;
import com.midevo.home.R;
import com.midevo.home.statistics.TrackingUtil;

/**
 * Helper class to fire off requests for loading GTM container.
 */
public class HomeGtmContainerLoadHelper {

    private static final String LOG_TAG = HomeGtmContainerLoadHelper.class.getSimpleName();

    /**
     * Initializes GA GTM Utilities.
     * @param context Context to use
     */
    public static void initGaGtmUtils(Context context) {
        // Initialize GA settings
        GaGtmSystemSetting.readAndSetSomcGa(context);
        // Runs after readAndSetSomcGa so that the enabled flag reflects the setting that was just
        // read.
        TrackingUtil.setTrackingEnabled(GaGtmSystemSetting.isSomcGaEnabled(context));

        // Enable GA exception parsing
        GaGtmExceptionParser.enableExceptionParsing(context);

        // Initialize GA GTM utils
        GaGtmUtils.getInstance().init(context, "GTM-XXXXXX", R.raw.gtmdefaultcontainer, false, 6,
                new GaGtmUtils.OnContainerLoadedListener() {
                    @Override
                    public void onContainerLoaded(boolean success) {
                        if (success) {
                            // The holder is fetched only after a successful load; on failure no
                            // availability listener is attached, so defaults are not applied
                            // through this path.
                            ContainerHolder containerHolder =
                                    GaGtmUtils.getInstance().getContainerHolder();
                            containerHolder.setContainerAvailableListener(
                                    new ContainerAvailableCallback());
                        } else {
                            Log.w(LOG_TAG, "Failure loading GTM container!");
                        }
                    }
                });
    }

    private static class ContainerAvailableCallback implements
            ContainerHolder.ContainerAvailableListener {
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            // The container version argument is unused; defaults are applied through the shared
            // GaGtmUtils instance.
            GaGtmUtils.getInstance().setContainerDefaults();
        }
    }
}

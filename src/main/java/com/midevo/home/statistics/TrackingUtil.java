/*
 * Static front to the GaGtm tracking helper: events, screen views and exceptions are passed on
 * only while sTrackingEnabled is true, and the nested subscriber keeps that flag equal to the
 * system tracking setting read through GaGtmSystemSetting. Sending an event may first force a tag
 * manager container refresh. It also turns items, page view names and desktop states into tracking
 * names. Methods touching the shared static fields are synchronized on the class.
 */
package com.midevo.home.statistics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.midevo.gagtmhelper.GaGtmExceptionParser;
import com.midevo.gagtmhelper.GaGtmSubscriber;
import com.midevo.gagtmhelper.GaGtmSystemSetting;
import com.midevo.gagtmhelper.GaGtmUtils;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.DesktopPresenter;

public class TrackingUtil {
    private static final String LOG_TAG = TrackingUtil.class.getSimpleName();
    private static final long REFRESH_CONTAINER_THROTTLE_TIME_MILLIS = 10 * 60 * 1000L; // 10 minutes
    private static final long REFRESH_CONTAINER_AFTER_TIME_MILLIS = 20 * 60 * 60 * 1000L; // 20 hours
    /**
     * Last screen pushed; repeated setScreen calls with the same name push nothing.
     */
    private static String sScreen = null;

    /**
     * Starts at class load, so no container refresh check can run in the first 10 minutes after
     * the class is loaded.
     */
    private static long sLastRefreshRequestTime = System.currentTimeMillis();
    private static boolean sTrackingEnabled;

    public synchronized static void sendEvent(String category, String action, String label, long value) {
        if (sTrackingEnabled) {
            refreshContainerIfNeeded();
            GaGtmUtils.getInstance().pushEvent(category, action, label, value);
        }
    }

    public synchronized static void trackException(Thread thread, Throwable throwable) {
        if (sTrackingEnabled) {
            GaGtmExceptionParser.generateCrash(thread, throwable);
        }
    }

    /**
     * Attributes the crash to the calling thread.
     */
    public synchronized static void trackException(Throwable throwable) {
        if (sTrackingEnabled) {
            GaGtmExceptionParser.generateCrash(Thread.currentThread(), throwable);
        }
    }

    public synchronized static void pushDeepException(String exception) {
        if (sTrackingEnabled) {
            GaGtmUtils.getInstance().pushException(exception);
        }
    }

    private static synchronized void refreshContainerIfNeeded() {
        if (sTrackingEnabled) {
            // The timer only moves when a refresh is forced, so while the container stays under 20
            // hours old, every event after the first 10 minutes checks its age again. Example: 11
            // minutes since the last request and a container refreshed 21 hours ago forces a
            // refresh and restarts the 10-minute gap.
            if (System.currentTimeMillis() - sLastRefreshRequestTime > REFRESH_CONTAINER_THROTTLE_TIME_MILLIS) {
                ContainerHolder containerHolder = GaGtmUtils.getInstance().getContainerHolder();
                if (containerHolder != null) {
                    Container container = containerHolder.getContainer();
                    if (container != null) {
                        long age = System.currentTimeMillis() - container.getLastRefreshTime();
                        if (age > REFRESH_CONTAINER_AFTER_TIME_MILLIS) {
                            Log.d(LOG_TAG, "Forcing GTM container refresh!");
                            notifyContainerRefreshStarted();
                            containerHolder.refresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * Restarts the 10-minute throttle window, whoever calls it.
     */
    public static synchronized void notifyContainerRefreshStarted() {
        sLastRefreshRequestTime = System.currentTimeMillis();
    }

    public static synchronized void setScreen(String screen) {
        // screen must be non-null. sScreen only changes while tracking is enabled, so a screen
        // shown while disabled is pushed later if it is set again once enabled.
        if (sTrackingEnabled && !screen.equals(sScreen)) {
            GaGtmUtils.getInstance().pushAppView(screen);
            sScreen = screen;
        }
    }

    /**
     * This method returns tracking name for Item. Tracking name is used for tracking purposes
     * and it has to make difference between different Items. PackageName alone is not enough
     * since there might be multiple items from same component.
     *
     * @param item Item for which tracking name is needed
     * @return Tracking name for Item
     */
    public static String getTrackingName(Item item) {
        // Returns an empty string for a null item or one without a package name, folders included.
        // Example: package com.example.app with component class .Main gives com.example.app/.Main;
        // widget class names are used only when the item has no intent component.
        String ret = "";
        if (item != null && item.getPackageName() != null) {
            if (item instanceof FolderItem) {
                ret = "Folder: " + ((FolderItem)item).getName();
            } else {
                StringBuilder sb = new StringBuilder(item.getPackageName());
                if (item.getIntent() != null && item.getIntent().getComponent() != null) {
                    sb.append('/');
                    sb.append(item.getIntent().getComponent().getShortClassName());
                } else if (item instanceof WidgetItem) {
                    sb.append('/');
                    sb.append(((WidgetItem)item).getClassName());
                } else if (item instanceof AdvWidgetItem) {
                    sb.append('/');
                    sb.append(((AdvWidgetItem)item).getClassName());
                }
                ret = sb.toString();
            }
        }
        return ret;
    }

    public static String getTrackingCategory(String pageViewName) {
        // Unknown names throw IllegalArgumentException, and a null name fails in the string
        // switch.
        switch (pageViewName) {
            case "apptray": {
                return "Apptray";
            }
            case "desktop": {
                return "ClassicMode_Desktop";
            }
            case "stage": {
                return "ClassicMode_Stage";
            }
            case "desktop_automatic": {
                return "ModernMode_Desktop";
            }
            case "stage_dynamic": {
                return "ModernMode_Stage";
            }
            case "search_suggestions": {
                return "Search";
            }
        }
        throw new IllegalArgumentException();
    }

    public static String getDesktopScreen(DesktopPresenter.DesktopState desktopState) {
        switch (desktopState) {
            case CUI_MAIN_MENU:
                return "CuiMainMenu";
            case CUI_SUB_MENU:
                return "CuiSubMenu";
            case EDIT:
                return "CuiOptions";
            // Any other state maps to Desktop.
            default:
                return "Desktop";
        }
    }

    /** Set the current tracking setting, SomcGA setting.
     * Calling this method won't override GA-setting in SOMC GA Library.
     * @param value The current, by the user selected, setting for tracking.
     */
    public static synchronized void setTrackingEnabled(boolean value) {
        // Changes only this class's gate; while false, every send, exception, refresh and screen
        // method returns without pushing anything.
        sTrackingEnabled = value;
    }

    /**
     * @return True if user has allowed the app to track user data.
     */
    public static synchronized boolean isTrackingEnabled() {
        return sTrackingEnabled;
    }

    public static GaGtmSubscriber createGaGtmSubscriber(Context context) {
        return new HomeGaGtmSubscriber(context);
    }

    /**
     * After the base class handles a change or subscribes, the flag is reread from the system
     * setting, so tracking follows that setting without other calls.
     */
    private static class HomeGaGtmSubscriber extends GaGtmSubscriber {
        private final Context mContext;

        public HomeGaGtmSubscriber(Context context) throws IllegalArgumentException {
            super(context);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            TrackingUtil.setTrackingEnabled(GaGtmSystemSetting.isSomcGaEnabled(mContext));
        }

        @Override
        public void subscribeGaSettingChanges() {
            super.subscribeGaSettingChanges();
            TrackingUtil.setTrackingEnabled(GaGtmSystemSetting.isSomcGaEnabled(mContext));
        }
    }

}

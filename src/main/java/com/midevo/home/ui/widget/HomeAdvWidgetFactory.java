package com.midevo.home.ui.widget;

import android.content.Context;

/**
 * A factory class that creates advanced widgets.
 */
public class HomeAdvWidgetFactory {

    /**
     * When set, every call returns this same instance and ignores the arguments.
     */
    private static HomeAdvWidget sInjectedTestAdvWidget = null;

    /**
     * Creates a new instance of an advanced widget. For further details on parameter usage for this
     * method see {@link HomeAdvWidget}.
     *
     * @param context The context.
     * @param advWidgetExceptionHandler An {@link AdvWidgetExceptionHandler} to handle advanced
     *        widget exceptions.
     * @param widgetProviderInfo Information with regards to the {@code AppWidget}.
     * @return Returns the created {@code HomeAdvWidget}.
     */
    public static synchronized HomeAdvWidget createInstance(Context context,
            AdvWidgetExceptionHandler advWidgetExceptionHandler,
            AdvWidgetProviderInfo widgetProviderInfo) {
        // Synchronized so the injected instance is read consistently against calls from other
        // threads.
        return sInjectedTestAdvWidget != null ? sInjectedTestAdvWidget : new HomeAdvWidget(context,
                advWidgetExceptionHandler, widgetProviderInfo);
    }
}

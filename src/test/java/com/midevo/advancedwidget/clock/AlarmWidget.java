/*
 * A test widget that adds each call it gets to a shared list. In configure it stores its host in a
 * static field and returns 0, so a test can end the configuration later through that host and then
 * expect "configured" in the list.
 */
package com.midevo.advancedwidget.clock;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sonyericssonm.advancedwidget.framework.AdvWidget;
import com.sonyericssonm.advancedwidget.framework.AdvWidgetHost;

import java.util.ArrayList;
import java.util.List;

/** An advanced widget that ends its configuration later, through its host; it notes its calls. */
public class AlarmWidget extends AdvWidget {

    /**
     * Static so a test can read it without the instance the host created; entries pile up across
     * tests unless a test clears the list.
     */
    public static final List<String> CALLS = new ArrayList<String>();
    /**
     * Null until configure runs; it then holds the host so the test can answer the configuration
     * from outside.
     */
    public static AdvWidgetHost sHost;

    private TextView mView;

    @Override
    public View getContentView() {
        return mView;
    }

    @Override
    public void onCreate(Context widgetContext) {
        CALLS.add("create");
        mView = new TextView(widgetContext);
    }

    @Override
    public int configure(Context hostContext) {
        CALLS.add("configure");
        sHost = getHost();
        return 0;
    }

    @Override
    public void onConfigured(int response) {
        CALLS.add("configured");
    }
}

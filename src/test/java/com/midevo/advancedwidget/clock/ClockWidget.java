/*
 * A test widget that adds "create", "resume", "focus", "defocus" and "pause" to a shared list as
 * it gets those calls, and shows a fixed text view. When sCrashOnFocus is set, onFocus throws, so
 * a test can check how the host copes with a failing widget.
 */
package com.midevo.advancedwidget.clock;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sonyericssonm.advancedwidget.framework.AdvWidget;

import java.util.ArrayList;
import java.util.List;

/** An advanced widget as a widget package ships it: it notes the life-cycle calls it gets. */
public class ClockWidget extends AdvWidget {

    public static final List<String> CALLS = new ArrayList<String>();
    /**
     * When true, onFocus throws only after adding "focus", so the call is still listed.
     */
    public static boolean sCrashOnFocus;

    private TextView mView;

    @Override
    public View getContentView() {
        return mView;
    }

    @Override
    public void onCreate(Context widgetContext) {
        CALLS.add("create");
        mView = new TextView(widgetContext);
        mView.setText("12:00");
    }

    @Override
    public void onResume() {
        CALLS.add("resume");
    }

    @Override
    public void onFocus() {
        CALLS.add("focus");
        if (sCrashOnFocus) {
            throw new IllegalStateException("widget bug");
        }
    }

    @Override
    public void onDefocus() {
        CALLS.add("defocus");
    }

    @Override
    public void onPause() {
        CALLS.add("pause");
    }
}

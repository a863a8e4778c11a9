package com.midevo.home.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.midevo.advancedwidget.clock.ClockWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An error thrown by widget code on the main thread, whose loop then ends: the observers learn of
 * it with the widget's trace (they find the widget to remove in it) and the process still goes
 * down with the error itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvWidgetExceptionHandlerTest {

    @Test
    public void widgetErrorOnMainThreadReachesObserversAndCrashes() {
        final List<Throwable> crashes = new ArrayList<Throwable>();
        // Records what reaches the default handler instead of ending the test process.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crashes.add(ex));
        AdvWidgetExceptionHandler handler =
                new AdvWidgetExceptionHandler(new Handler(Looper.getMainLooper()));
        // Installs the widget handler as default. The handler set just above is the one it passes
        // the error on to.
        handler.setDefaultUncaughtExceptionHandler();
        final List<Exception> observed = new ArrayList<Exception>();
        handler.addAdvWidgetExceptionObserver(new AdvWidgetExceptionObserver() {
            @Override
            public void onCaughtException(Exception e, UUID uuid) {
            }

            @Override
            public void onExceptionUpdateState(UUID uuid) {
            }

            @Override
            public void onUncaughtException(Exception e) {
                observed.add(e);
            }
        });
        // A trace whose only frame is in ClockWidget, which is how observers find the widget.
        StackOverflowError error = new StackOverflowError();
        error.setStackTrace(new StackTraceElement[] {
                new StackTraceElement(ClockWidget.class.getName(), "onFocus", null, 1)});

        // Nothing posted to the main thread runs any more once its loop has thrown.
        handler.uncaughtException(Thread.currentThread(), error);

        // The observer gets exactly one report.
        assertEquals(1, observed.size());
        // It is an Exception distinct from the Error, sharing only the trace.
        assertArrayEquals(error.getStackTrace(), observed.get(0).getStackTrace());
        // The original error reaches the default handler exactly once, as the same object.
        assertEquals(Collections.<Throwable>singletonList(error), crashes);
        handler.onDestroy();
    }
}

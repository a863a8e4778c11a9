/*
 * Advances the Advanceable views of registered widgets on a repeating 20 s timer, but only while
 * the manager is enabled and at least one widget is registered. Calls to enable, add and remove
 * all go through updateRunning, which starts or stops one delayed ADVANCE_WIDGETS message on a
 * handler. When that message fires, the handler advances each widget with a 250 ms stagger and
 * then schedules the next tick. Pausing records what was left of the current interval, so resuming
 * continues the countdown instead of starting it over.
 */
package com.midevo.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Advanceable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WidgetAutoAdvanceManager {

    /**
     * Each host view maps to its provider info. Each tick uses the stored autoAdvanceViewId to
     * look up the Advanceable child again; the child itself is not cached.
     */
    private final Map<View, AppWidgetProviderInfo> mWidgetsToAdvance = new HashMap<View, AppWidgetProviderInfo>();

    private final AutoAdvanceHandler mAutoAdvanceHandler;
    /**
     * Says whether a tick is currently scheduled; updateRunning acts only when the wanted state
     * differs from this.
     */
    private boolean mIsRunning = false;
    private boolean mIsEnabled = false;
    /**
     * -1 means no saved remainder. Any other value is the milliseconds left of an interval when
     * advancing was paused; the next start uses it once.
     */
    private long mAdvanceDelayLeft = -1;
    /**
     * Wall-clock time of the last scheduling; used to work out the remainder when advancing
     * pauses.
     */
    private long mTimeAdvanceMsgSent;

    public WidgetAutoAdvanceManager() {
        // Handler() binds to the Looper of the constructing thread, so the manager must be created
        // on a thread that has one. Ticks and advances then run on that thread.
        mAutoAdvanceHandler = new AutoAdvanceHandler(this);
    }

    public void enable(boolean enabled) {
        mIsEnabled = enabled;
        updateRunning();
    }

    /**
     * Clearing first cancels all pending work and the saved remainder. Disabling then keeps later
     * addWidgetIfNeeded calls from restarting the timer until enable(true).
     */
    public void onDestroy() {
        removeAllWidgets();
        mIsEnabled = false;
    }

    /**
     * A widget is ignored unless its provider declares an autoAdvanceViewId and the view found
     * under that id is Advanceable. The notify call tells the view that the host drives its
     * advancing. Adding the same host view again only replaces its map entry.
     */
    public void addWidgetIfNeeded(View hostView, AppWidgetProviderInfo appWidgetInfo) {
        if (hostView != null && appWidgetInfo != null
                && appWidgetInfo.autoAdvanceViewId != -1) {
            final View advanceView = hostView.findViewById(appWidgetInfo.autoAdvanceViewId);
            if (advanceView instanceof Advanceable) {
                mWidgetsToAdvance.put(hostView, appWidgetInfo);
                ((Advanceable) advanceView).fyiWillBeAdvancedByHostKThx();
                updateRunning();
            }
        }
    }

    public void removeWidget(View hostView) {
        if (mWidgetsToAdvance.containsKey(hostView)) {
            mWidgetsToAdvance.remove(hostView);
            updateRunning();
        }
    }

    /**
     * Skips updateRunning and stops everything directly. removeCallbacksAndMessages(null) also
     * drops staggered advance runnables that are already posted. The saved remainder is discarded,
     * so the next start waits the full 20 s.
     */
    public void removeAllWidgets() {
        mWidgetsToAdvance.clear();
        mAutoAdvanceHandler.removeCallbacksAndMessages(null);
        mIsRunning = false;
        mAdvanceDelayLeft = -1;
        mTimeAdvanceMsgSent = 0;
    }

    /**
     * Example: a tick is scheduled at t=0 and the manager is disabled at t=15000, leaving a
     * remainder of max(0, 20000-15000) = 5000; re-enabling schedules the tick 5000 ms out. A pause
     * more than 20 s after scheduling clamps the remainder to 0. No remainder is saved when
     * stopping because the map became empty.
     */
    private void updateRunning() {
        final boolean isRunning = mIsEnabled && !mWidgetsToAdvance.isEmpty();
        if (isRunning != mIsRunning) {
            mIsRunning = isRunning;
            if (isRunning) {
                long delay = 20000L;
                if (mAdvanceDelayLeft != -1) {
                    delay = mAdvanceDelayLeft;
                    mAdvanceDelayLeft = -1;
                }
                sendAdvanceMessage(delay);
            } else {
                if (!mWidgetsToAdvance.isEmpty()) {
                    mAdvanceDelayLeft = Math.max(0,
                            20000L
                                    - (System.currentTimeMillis() - mTimeAdvanceMsgSent));
                }
                // Only cancels the pending tick; staggered advances that are already posted still
                // run.
                mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.ADVANCE_WIDGETS);
                mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.ADVANCE_WIDGET);
            }
        }
    }

    /**
     * Pending ADVANCE_WIDGETS messages are cleared first so at most one tick is queued at a time.
     */
    private void sendAdvanceMessage(long delay) {
        mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.ADVANCE_WIDGETS);
        final Message msg = mAutoAdvanceHandler.obtainMessage(AutoAdvanceHandler.ADVANCE_WIDGETS);
        mAutoAdvanceHandler.sendMessageDelayed(msg, delay);
        mTimeAdvanceMsgSent = System.currentTimeMillis();
    }

    private static final class AutoAdvanceHandler extends Handler {

        static final int ADVANCE_WIDGETS = 1;
        static final int ADVANCE_WIDGET = 0;

        /**
         * Held weakly so queued messages do not keep the manager alive. If it has been collected,
         * the message is dropped and the ticks stop.
         */
        private final WeakReference<WidgetAutoAdvanceManager> mManager;

        public AutoAdvanceHandler(WidgetAutoAdvanceManager manager) {
            mManager = new WeakReference<WidgetAutoAdvanceManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            final WidgetAutoAdvanceManager manager = mManager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case ADVANCE_WIDGETS:
                    int delayFactor = 0;
                    // HashMap order is unspecified, so which widget gets which offset is not
                    // fixed. With three widgets, advances run at 0, 250 and 500 ms. The factor
                    // grows even for a view that is no longer Advanceable.
                    for (View hostView : manager.mWidgetsToAdvance.keySet()) {
                        final int advanceViewId = manager.mWidgetsToAdvance.get(hostView).autoAdvanceViewId;
                        final View advanceView = hostView.findViewById(advanceViewId);
                        // Stagger the advances so the widgets do not all change at once
                        final long delay = 250L * delayFactor;
                        if (advanceView instanceof Advanceable) {
                            // Captured now because advance() runs later from the posted runnable.
                            final Advanceable castAdvanceableView = ((Advanceable) advanceView);
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    castAdvanceableView.advance();
                                }
                            }, delay);
                        }
                        delayFactor++;
                    }

                    // The next tick is timed from this tick, not from the end of the staggered
                    // advances.
                    manager.sendAdvanceMessage(20000L);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}

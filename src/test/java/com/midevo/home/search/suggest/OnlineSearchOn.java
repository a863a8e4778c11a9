package com.midevo.home.search.suggest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowActivity;

/** The search tests' wait for what the app's background tasks bring about. */
final class OnlineSearchOn {

    private OnlineSearchOn() {
    }

    /**
     * The get call takes the intent off the queue, so the next call waits for a later start.
     */
    static ShadowActivity.IntentForResult nextStarted(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Runs the main looper until the app's background tasks have brought about the condition. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms of looper time plus 10 ms of real sleep, about 5 s. The
        // sleep lets background threads run.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}

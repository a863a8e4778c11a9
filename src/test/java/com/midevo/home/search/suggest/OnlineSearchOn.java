package com.midevo.home.search.suggest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.midevo.home.HomeApplication;
import com.midevo.home.settings.UserSettings;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Online suggestions switched on by the user's setting. */
final class OnlineSearchOn {

    private OnlineSearchOn() {
    }

    /** The user turns the setting on (the product allows online suggestions). */
    static void turnOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserSettings settings = ((HomeApplication) app).getUserSettings();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("home_settings_app_recommendations", true).commit();
        waitFor(settings::isOnlineSuggestionsEnabled);
    }

    static ShadowActivity.IntentForResult nextStarted(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Runs the main looper until the app's background tasks have brought about the condition. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}

/*
 * Attaches a listener to a new UserSettings, writes the page transition preference twice, first
 * "WINDMILL" and then lowercase "windmill", and checks what the settings hold and what the
 * listener was told. The lowercase value matches no constant name, yet the current transition
 * stays WINDMILL and the listener hears WINDMILL a second time.
 */
package com.midevo.home.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.midevo.home.settings.UserSettings.PageTransition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule live page transition changes rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    @Test
    public void unknownPageTransitionKeepsTheCurrentOne() {
        Application app = RuntimeEnvironment.getApplication();
        UserSettings settings = new UserSettings(app, app.getResources());
        final List<PageTransition> told = new ArrayList<>();
        // Extending Adapter means only the page transition callback has to be overridden.
        settings.addUserSettingsListener(new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onPageTransitionChanged(PageTransition transition) {
                told.add(transition);
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("user_settings_page_transition", "WINDMILL").commit();
        // Lowercase does not match the constant's name.
        prefs.edit().putString("user_settings_page_transition", "windmill").commit();
        assertEquals(PageTransition.WINDMILL, settings.getCurrentPageTransition());
        // One call for each write, and both report WINDMILL.
        assertEquals(Arrays.asList(PageTransition.WINDMILL, PageTransition.WINDMILL), told);
    }
}

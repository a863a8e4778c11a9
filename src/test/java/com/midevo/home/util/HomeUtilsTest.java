/*
 * Checks two HomeUtils helpers under Robolectric: which intents count as activity launches, and
 * that a refused service start is kept from escaping.
 */
package com.midevo.home.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeUtilsTest {

    @Test
    public void onlyLauncherIntentsWithAComponentAreActivities() {
        Intent activity = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.example", "com.example.Main"));
        assertTrue(HomeUtils.isActivityIntent(activity));
        // The copies keep the launcher category, so each assertion changes just one thing: first
        // the component, then the action.
        assertFalse(HomeUtils.isActivityIntent(new Intent(activity).setComponent(null)));
        assertFalse(HomeUtils.isActivityIntent(new Intent(activity).setAction(Intent.ACTION_VIEW)));
    }

    @Test
    public void refusedServiceStartDoesNotEscapeTheReceiver() {
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service");
            }
        };
        // There is no assertion: the test passes only if startServiceSafely keeps the
        // IllegalStateException, which this wrapper throws on every start, from propagating.
        HomeUtils.startServiceSafely(context, new Intent());
    }
}

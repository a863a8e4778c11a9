/*
 * Drives RemoteConfigurationService through broadcasts and reads its replies. The single test
 * exports the layout, imports a changed copy, sees an out-of-grid document refused and a document
 * without layers accepted, and round-trips the operator format into both desktops. It then starts
 * the service directly to check write order, and finally asks for a restore. All steps share one
 * HomeScreen and one edited config, so each expectation rests on the layout left by the step
 * before.
 */
package com.midevo.home.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.desktop.DesktopView;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.ui.pageview.PageItemView;

import java.security.Permission;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout read out and written back as JSON through RemoteConfigurationService. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationJobTest {

    /**
     * Action of the callback PendingIntent. send picks the reply out of all broadcasts sent so far
     * by this action.
     */
    private static final String REPLY = "test.CONFIGURATION_REPLY";

    @Test
    public void exportImportRestore() throws Exception {
        HomeScreen home = HomeScreen.start();
        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        Intent reply = send(home, new Intent("com.midevo.home.action.GET_CONFIGURATION"));
        assertTrue(reply.getBooleanExtra("success", false));
        JSONObject config = new JSONObject(reply.getStringExtra("configuration"));
        JSONArray icons = config.getJSONObject("desktop").getJSONArray("icons");
        // The default layout holds four desktop icons and four stage icons. The icons array is
        // edited in place below, and later imports send it again.
        assertEquals(4, icons.length());
        assertEquals(4, config.getJSONObject("stage").getJSONArray("icons").length());

        // the backup comes back changed: Camera on the second page, Settings gone
        icons.getJSONObject(0).put("panel", 1).put("y", 0);
        icons.remove(3);
        reply = send(home, new Intent("com.midevo.home.action.SET_CONFIGURATION")
                .putExtra("configuration", config.toString()));
        assertTrue(reply.getBooleanExtra("success", false));
        // Time is run forward so that the imported layout shows in the desktop views before they
        // are read.
        home.run(500);
        assertEquals(1, ((PageItemView) desktop.findByName("Camera")).getItem().getLocation().page);
        assertNull(desktop.findByName("Settings"));

        // an icon outside the 4 x 5 grid: the document is refused and the layout stays
        icons.getJSONObject(0).put("x", 4);
        reply = send(home, new Intent("com.midevo.home.action.SET_CONFIGURATION")
                .putExtra("configuration", config.toString()));
        // The default passed to getBooleanExtra is true here, so a false result means the reply
        // really carried success set to false.
        assertFalse(reply.getBooleanExtra("success", true));
        assertEquals(1, ((PageItemView) desktop.findByName("Camera")).getItem().getLocation().page);

        // a document without layers changes nothing and is answered
        reply = send(home, new Intent("com.midevo.home.action.SET_CONFIGURATION").putExtra(
                "configuration", "{\"type\":\"XperiaHomeConfiguration\",\"version\":1}"));
        assertTrue(reply.getBooleanExtra("success", false));
        assertEquals(1, ((PageItemView) desktop.findByName("Camera")).getItem().getLocation().page);

        // the operator's format
        reply = send(home, new Intent("com.midevo.home.GET_HOME_SCREEN"));
        JSONObject screen = new JSONObject(reply.getStringExtra("configuration"));
        screen.getJSONArray("icons").remove(0);
        send(home, new Intent("com.midevo.home.SET_HOME_SCREEN")
                .putExtra("configuration", screen.toString()));
        home.run(500);
        // After the first icon of the exported operator list is removed, Camera is gone while
        // Clock is still there.
        assertNull(desktop.findByName("Camera"));
        assertNotNull(desktop.findByName("Clock"));
        // both desktops take it, each under its own name
        Storage storage = StorageManager.getStorage(home.activity);
        assertEquals(2, storage.getPageViewItems("desktop").size());
        assertEquals(2, storage.getPageViewItems("desktop_automatic").size());

        // the system ends the service as soon as it stops itself: both desktops were written first
        screen.getJSONArray("icons").remove(0);
        // The command travels under Intent.EXTRA_INTENT in the start intent, and startCommand(0,
        // 1) delivers it with start id 1 to the subclass that is destroyed on stop.
        RemoteConfigurationService service = Robolectric.buildService(EndedOnStop.class,
                new Intent().putExtra(Intent.EXTRA_INTENT, new Intent("com.midevo.home.SET_HOME_SCREEN")
                        .putExtra("configuration", screen.toString()))).create().startCommand(0, 1).get();
        home.runUntil(() -> shadowOf(service).isStoppedBySelf());
        home.run(500);
        assertEquals(1, storage.getPageViewItems("desktop").size());
        assertEquals(1, storage.getPageViewItems("desktop_automatic").size());

        // restore: the flag is written before the process ends (the end is held back here)
        final SharedPreferences prefs = home.activity.getSharedPreferences("home_preferences", 0);
        final boolean[] flagAtExit = new boolean[1];
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so installing this manager only changes what
            // System.exit does.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The flag is read at the moment of exit. Both an exit status of 0 and a flag
                // already set to true are required.
                flagAtExit[0] = status == 0 && prefs.getBoolean("restore_customization", false);
                throw new SecurityException("the test process stays");
            }
        });
        try {
            send(home, new Intent("com.midevo.home.RESTORE_HOME_SCREEN"));
            home.run(500);
        } finally {
            // The manager is removed in finally, so later code in the same JVM gets normal exit
            // and permission behaviour back.
            System.setSecurityManager(null);
        }
        assertTrue(flagAtExit[0]);
    }

    /** As Android does once a service has stopped itself: it is destroyed. */
    public static class EndedOnStop extends RemoteConfigurationService {
        /**
         * onDestroy follows the stop handling with no gap, so anything the service writes has to
         * be finished before it stops itself.
         */
        @Override
        public void onStopCommand(int startId) {
            super.onStopCommand(startId);
            onDestroy();
        }
    }

    /**
     * Returns the newest reply broadcast, or null if none was sent. Earlier replies stay in the
     * broadcast list, so the search runs from the end. home.run lets the command broadcast be
     * received, and runStartedService then executes the service it started.
     */
    private static Intent send(HomeScreen home, Intent command) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_MUTABLE lets the service fill in extras such as success and configuration when it
        // sends the callback.
        command.putExtra("callback", PendingIntent.getBroadcast(app, 0, new Intent(REPLY),
                PendingIntent.FLAG_MUTABLE));
        app.sendBroadcast(command);
        home.run(100);
        home.runStartedService(RemoteConfigurationService.class);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (REPLY.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}

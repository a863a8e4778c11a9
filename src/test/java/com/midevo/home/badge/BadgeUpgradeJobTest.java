/*
 * Writes an old-format badge map into a gzip-compressed badges.xml.gz in the app's files
 * directory, then starts the home screen and checks that the badges are read from it. The file has
 * to be in place before HomeScreen.start is called. The check runs twice: once through the visible
 * icons via BadgeJobTest.badgeOf, and once through the map StorageManager has stored.
 */
package com.midevo.home.badge;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Process;

import com.midevo.home.HomeScreen;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Badges an older Home kept in badges.xml.gz are shown again after the upgrade start. */
@RunWith(RobolectricTestRunner.class)
public class BadgeUpgradeJobTest {

    /**
     * Package and activity of the messages entry in OLD_BADGES. They repeat its packageName and
     * className attributes, so the stored key can be compared with the expected ActivityItem.
     */
    private static final String MESSAGES = "com.android.messaging";
    private static final String MESSAGES_ACTIVITY =
            "com.android.messaging.ui.conversationlist.ConversationListActivity";

    /** The old version's badge map: camera 5, a value in an entry without key, messages 12. */
    private static final String OLD_BADGES = """
            <badges version="1"><java.util.HashMap version="1">
              <F.EntryObject version="1">
                <F.KeyObject version="1"><com.sonyericssonm.home.data.ActivityInfo
                    packageName="com.android.camera2" className="com.android.camera.CameraLauncher"/>
                </F.KeyObject>
                <F.ValueObject version="1"><java.lang.String string="5"/></F.ValueObject>
              </F.EntryObject>
              <F.EntryObject version="1">
                <F.ValueObject version="1"><java.lang.String string="7"/></F.ValueObject>
              </F.EntryObject>
              <F.EntryObject version="1">
                <F.KeyObject version="1"><com.sonyericssonm.home.data.ActivityInfo
                    packageName="com.android.messaging"
                    className="com.android.messaging.ui.conversationlist.ConversationListActivity"/>
                </F.KeyObject>
                <F.ValueObject version="1"><java.lang.String string="12"/></F.ValueObject>
              </F.EntryObject>
            </java.util.HashMap></badges>
            """.replace("<F.", "<com.sonyericssonm.storage.externalfactories.")
            .replace("</F.", "</com.sonyericssonm.storage.externalfactories.");

    @Test
    public void upgradeKeepsTheOldBadges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Try-with-resources closes the stream before the home screen starts. Closing also writes
        // the gzip trailer, without which the file would not decompress completely.
        try (OutputStream out = new GZIPOutputStream(
                new FileOutputStream(new File(app.getFilesDir(), "badges.xml.gz")))) {
            out.write(OLD_BADGES.getBytes(StandardCharsets.UTF_8));
        }
        HomeScreen home = HomeScreen.start();

        assertEquals("5", BadgeJobTest.badgeOf(home, "Camera"));
        assertEquals("12", BadgeJobTest.badgeOf(home, "Messages"));
        // Exactly two entries are expected. The entry whose value is 7 but which has no key is not
        // stored, and both kept keys carry the current user's handle.
        assertEquals(Map.of(new ActivityItem(BadgeJobTest.CAMERA, BadgeJobTest.CAMERA_ACTIVITY,
                        Process.myUserHandle()), "5",
                new ActivityItem(MESSAGES, MESSAGES_ACTIVITY, Process.myUserHandle()), "12"),
                StorageManager.getStorage(app).getBadges());
    }
}

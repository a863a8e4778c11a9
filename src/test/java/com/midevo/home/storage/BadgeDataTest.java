/*
 * Inserts badges for two activities of one package into the SQLite-backed storage and reads them
 * back as a map keyed by item.
 */
package com.midevo.home.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.UserHandle;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BadgeDataTest {

    @Test
    public void insertedBadgesAreReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        Storage storage = new HomeDatabaseWrapper(context, new HomeSQLiteOpenHelper(context));
        UserHandle user = android.os.Process.myUserHandle();
        storage.insertBadges(Arrays.asList(new BadgeData("3", "com.ex", "com.ex.Mail", user),
                new BadgeData("12", "com.ex", "com.ex.Chat", user)));

        Map<Item, String> badges = storage.getBadges();
        // A fresh ActivityItem with the same package, class and user must find the stored count,
        // so the lookup relies on value equality. Getting 12 for Chat also shows the two rows are
        // not mixed up.
        assertEquals("12", badges.get(new ActivityItem("com.ex", "com.ex.Chat", user)));
    }
}

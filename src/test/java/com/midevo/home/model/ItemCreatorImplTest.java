/*
 * Tests ItemCreatorImpl wired to a SQLite-backed storage, a folder manager and a shortcut manager,
 * with results posted on the main looper and caught by one listener. Creating a folder must store
 * the given items in their order without changing the originals. Creating a shortcut from a picker
 * entry must launch the picker for a result and turn the returned intent and name into a shortcut
 * item. Each test idles the main looper after the call, because the result reaches the listener
 * through the main-looper handler.
 */
package com.midevo.home.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.LauncherApps;
import android.net.Uri;
import android.os.*;

import com.midevo.flix.util.Worker;
import com.midevo.home.ActivityResultHandler.ActivityResultListener;
import com.midevo.home.IntentHandler;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.*;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.storage.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemCreatorImplTest {
    private Storage mStorage;
    private ShortcutManager mShortcutManager;
    private ItemCreator mCreator;
    /**
     * Set by the listener; it stays null until a creation succeeds.
     */
    private Item mResult;
    /**
     * Shared by both tests: any failure status fails the test at once, so only the success path
     * can reach the assertions.
     */
    private final ItemCreator.ResultListener mListener = new ItemCreator.ResultListener() {
        @Override public void onResult(Item item) { mResult = item; }
        @Override public void onFailure(int status) { fail(); }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        StorageManager.getStorage(context); // registers the serializers; its wrapper is static
        // The database wrapper the managers write through, and the same one the assertions read
        // the folder back from.
        mStorage = new HomeDatabaseWrapper(context, new HomeSQLiteOpenHelper(context));
        PackageHandler packageHandler = new PackageHandler(context, context.getPackageManager(),
                new HomeLauncherApps(context.getSystemService(LauncherApps.class)), null, null);
        FolderManager folderManager = new FolderManager(mStorage, packageHandler, new Worker(),
                new BadgeManager(context, mStorage), 4);
        mShortcutManager = new ShortcutManager(context, null, mStorage);
        // The handler is on the main looper, so results posted through it run only when a test
        // idles that looper.
        mCreator = new ItemCreatorImpl(context, new Handler(Looper.getMainLooper()),
                mShortcutManager, folderManager);
    }

    @Test
    public void folderIsStoredWithCopiesOfTheItemsInOrder() {
        Item mail = new ActivityItem("com.example", "com.example.Mail");
        // The page view name is set on the original so the last assertion can check that storing
        // the folder leaves it as it was.
        mail.setPageViewName("desktop");
        Item chat = new ActivityItem("com.example", "com.example.Chat");
        // True only means the request was taken; the folder itself arrives later through the
        // listener.
        assertTrue(mCreator.createFolder(Arrays.asList(mail, chat), mListener, null));
        shadowOf(Looper.getMainLooper()).idle();

        List<Item> content = mStorage.getFolderItems((FolderItem) mResult);
        assertEquals(2, content.size());
        // The second stored entry is the chat item at position 1, so entries keep the list's order
        // with positions counted from zero.
        assertEquals("com.example.Chat", ((ActivityItem) content.get(1)).getName());
        assertEquals(1, content.get(1).getLocation().position);
        // The original still carries its page view name, so the folder was stored from copies and
        // not from the items passed in.
        assertEquals("desktop", mail.getPageViewName());
    }

    @Test
    public void shortcutIsCreatedFromThePickersResult() {
        final Intent[] launched = new Intent[1];
        final ActivityResultListener[] result = new ActivityResultListener[1];
        // This handler records the launched intent and the listener registered for its result. It
        // always gives out request code 7, so the result below can be sent back with that code.
        mShortcutManager.setIntentHandler(new IntentHandler() {
            @Override public void launchActivity(Intent i) { }
            @Override public void launchActivityForResult(Intent i, int c, String t) {
                launched[0] = i;
            }
            @Override public void launchActivityForResult(Intent i, int c, String t, Bundle o) { }
            @Override public void launchAppWidgetConfigureActivityForResult(int i, int h, int c,
                    Bundle o, String t) { }
            @Override public boolean isRequestPending() { return false; }
            @Override public int generateUniqueRequestCode() { return 7; }
            @Override public void addActivityResultListener(int c, ActivityResultListener l) {
                result[0] = l;
            }
        });
        // As the picker lists them: the label holds the activity class name.
        ShortcutItem picker = new ShortcutItem("com.example", "com.example.Dial",
                new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage("com.example"));
        // Creation launches the picker instead of storing anything, and the launched intent names
        // the class given as the item's label.
        assertTrue(mCreator.create(picker, mListener, null));
        assertEquals("com.example.Dial", launched[0].getComponent().getClassName());

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"));
        // Replays the picker's answer on the recorded listener with code 7, carrying the
        // shortcut's intent and name in the standard shortcut extras.
        result[0].onActivityResult(7, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, dial)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call home"));
        shadowOf(Looper.getMainLooper()).idle();

        // The shortcut takes its label from the name extra and its intent data from the returned
        // dial intent.
        ShortcutItem shortcut = (ShortcutItem) mResult;
        assertEquals("Call home", shortcut.getLabel());
        assertEquals(dial.getData(), shortcut.getIntent().getData());
    }
}

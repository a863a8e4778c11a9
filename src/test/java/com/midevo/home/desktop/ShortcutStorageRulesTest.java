/*
 * Calls DesktopModel.writeShortcutToStorage directly against the app's storage with a one-cell
 * grid, and checks both its return value and the toast it posts. Bob takes the cell on page 0, and
 * a second identical Bob is refused as a duplicate. Ann takes the cell on page 1, which leaves no
 * room for Cy.
 */
package com.midevo.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.midevo.grid.Grid;
import com.midevo.home.R;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The install-shortcut rules: a duplicate is refused, and a full desktop says so. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutStorageRulesTest {

    @Test
    public void duplicateRefusedAndNoRoomReported() {
        Application app = RuntimeEnvironment.getApplication();
        Storage storage = StorageManager.getStorage(app);
        // Toasts are posted through this main-looper handler, so write idles that looper before
        // each toast check.
        Handler handler = new Handler(Looper.getMainLooper());
        // one cell a page on the two desktop pages a new desktop has
        Grid oneCell = new Grid(1, 1, 100, 100);

        assertTrue(write(shortcut("Bob", "tel:1"), storage, oneCell, handler));
        assertEquals(app.getString(R.string.item_add_success, "Bob"),
                ShadowToast.getTextOfLatestToast());
        // Same label and same intent as the stored Bob: refused, with nothing written.
        assertFalse(write(shortcut("Bob", "tel:1"), storage, oneCell, handler));
        assertEquals(app.getString(R.string.error_duplicate_shortcut, "Bob"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(write(shortcut("Ann", "tel:2"), storage, oneCell, handler));
        // Both cells are now taken, so Cy is refused for lack of space rather than as a duplicate.
        assertFalse(write(shortcut("Cy", "tel:3"), storage, oneCell, handler));
        assertEquals(app.getString(R.string.error_no_space_for_shortcut),
                ShadowToast.getTextOfLatestToast());
    }

    private static ShortcutItem shortcut(String label, String number) {
        // Each shortcut is a call intent whose tel: data differs per person; the first constructor
        // argument is left null.
        return new ShortcutItem(null, label, new Intent(Intent.ACTION_CALL, Uri.parse(number)));
    }

    private static boolean write(ShortcutItem item, Storage storage, Grid grid, Handler handler) {
        boolean added = DesktopModel.writeShortcutToStorage(item, false, storage,
                RuntimeEnvironment.getApplication(), grid, handler, "desktop");
        // Runs the toast the call posted, so getTextOfLatestToast sees this call's message and not
        // the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        return added;
    }
}

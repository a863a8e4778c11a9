/*
 * Walks a desktop folder through its life. Two apps dropped on a third make a folder, which is
 * renamed from its open view, and one app is dragged back out. The home screen is then restarted
 * to check what was stored. Finally the folder is dragged to the top and the deletion is
 * confirmed, which must remove the folder together with the app still inside it.
 */
package com.midevo.home.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Create, open, rename, empty and delete a folder on the desktop. */
@RunWith(RobolectricTestRunner.class)
public class FolderJobTest {

    @Test
    public void folderCreateOpenRenameMoveOutDelete() throws Exception {
        HomeScreen home = HomeScreen.start();
        Component desktop = home.findById(R.id.view_id_desktop_view);
        // Camera and Clock dropped on the middle of Calendar (1,4).
        home.drag(desktop.findByName("Camera"), 272, 880);
        home.drag(desktop.findByName("Clock"), 272, 880);
        // The first drop creates a folder with the default label "Folder"; the second drop adds
        // Clock to it.
        PageItemView folder = desktop.findByName("Folder");
        home.tap(folder);
        home.tap(home.findById(R.id.open_folder_label));
        // Tapping the open folder's label brings up a rename dialog whose focused view is the text
        // field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCurrentFocus()).setText("Snaps");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.run(500);
        Component grid = home.findById(R.id.folder_grid_view);
        // Dragging Camera out of the open folder onto the desktop leaves Calendar and Clock
        // inside.
        home.drag(grid.findByName("Camera"), 96, 240);

        // Restarting reloads the desktop from storage, so the checks below see only what was
        // saved.
        home = home.restart();
        desktop = home.findById(R.id.view_id_desktop_view);
        // Camera is stored in row 0, where the drop at y 240 placed it.
        assertEquals(0, ((PageItemView) desktop.findByName("Camera")).getItem().getLocation().grid.row);
        folder = desktop.findByName("Snaps");
        home.tap(folder);
        grid = home.findById(R.id.folder_grid_view);
        assertNotNull(grid.findByName("Calendar"));
        assertNotNull(grid.findByName("Clock"));
        assertNull(grid.findByName("Camera"));
        // Back closes the open folder before the folder icon is dragged.
        home.activity.onBackPressed();
        home.run(500);

        // A drop near the top edge at y 60 asks for confirmation, and the positive button deletes
        // the folder.
        home.drag(folder, 360, 60);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.run(1000);
        assertNull(desktop.findByName("Snaps"));
        // Calendar was still inside, so deleting the folder removes it as well.
        assertNull(desktop.findByName("Calendar"));
    }
}

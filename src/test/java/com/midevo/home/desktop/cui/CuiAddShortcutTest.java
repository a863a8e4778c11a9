/*
 * Registers an activity that answers ACTION_CREATE_SHORTCUT, picks it from the CUI shortcut grid,
 * and then plays the answering app. The test first checks the request the home activity started,
 * then returns a result holding a shortcut intent and name. The desktop must afterwards show the
 * item under the name from the result, not under the activity's label.
 */
package com.midevo.home.desktop.cui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.desktop.DesktopView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A shortcut from the CUI shortcut grid; the app's create-shortcut activity answers. */
@RunWith(RobolectricTestRunner.class)
public class CuiAddShortcutTest {

    @Test
    public void shortcutFromCreateShortcutResult() throws Exception {
        HomeScreen home = HomeScreen.start();
        Context app = RuntimeEnvironment.getApplication();
        ComponentName creator = new ComponentName("com.example.notes", "com.example.notes.Pin");
        // The label is what the CUI grid lists and what the tap below looks for.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(creator).nonLocalizedLabel =
                "Pinned note";
        // The filter makes the activity show up in queries for the create-shortcut action.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(creator,
                new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        // A long press on an empty spot opens the CUI.
        home.longPress(360, 500);
        home.tap(home.findById(R.id.cui_main_menu_widgets_and_apps));
        home.tap(home.findById(R.id.cui_widgets_more_shortcut_group));
        home.tap(home.find("CuiLayer").findByName("Pinned note"));

        // The request was started for a result; its intent is handed back with receiveResult so
        // the activity can match the answer.
        ShadowActivity.IntentForResult request =
                shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.getAction());
        assertEquals(creator, request.intent.getComponent());
        Intent note = new Intent(Intent.ACTION_VIEW, Uri.parse("content://notes/7"));
        // The result carries the target intent and display name in the standard shortcut extras.
        shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, note)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Shopping list"));
        // Gives the home screen time to turn the result into a desktop item.
        home.run(1000);

        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        assertNotNull(desktop.findByName("Shopping list"));
    }
}

/*
 * Loads resources for two shortcut items that have no icon of their own, marks one unavailable,
 * and compares the other's bitmap pixel for pixel with a copy taken beforehand. Both resources
 * show the default icon, so graying the unavailable one must not change a bitmap they may share.
 */
package com.midevo.home.presenter.resource;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.midevo.home.data.ShortcutItem;
import com.midevo.home.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule unavailable shortcuts rest on: only the unavailable shortcut's own icon turns gray. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutResourceLoaderTest {

    @Test
    public void unavailableShortcutLeavesTheSharedDefaultIconAlone() {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutResourceLoader loader = new ShortcutResourceLoader(app,
                new UserSettings(app, app.getResources()), null);
        // Neither shortcut has an icon of its own, so both show the default icon.
        ShortcutResource gone = (ShortcutResource) loader.getResource(app, new ShortcutItem(
                "com.example.gone", "Gone", new Intent(Intent.ACTION_VIEW, Uri.parse("http://a"))),
                null);
        ShortcutResource other = (ShortcutResource) loader.getResource(app, new ShortcutItem(
                "com.example.other", "Other", new Intent(Intent.ACTION_VIEW, Uri.parse("http://b"))),
                null);
        // A separate ARGB_8888 copy freezes the pixels as they were; comparing the live bitmap
        // with itself would pass even if it had been grayed in place.
        Bitmap before = other.getBitmap().copy(Bitmap.Config.ARGB_8888, false);

        loader.resourceUnavailable(gone);

        assertTrue(before.sameAs(other.getBitmap()));
    }
}

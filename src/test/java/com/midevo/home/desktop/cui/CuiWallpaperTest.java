package com.midevo.home.desktop.cui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.cui.WallpaperGridItemView;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;

/** J10/J13: a wallpaper image from the device's wallpaper directory, picked in the CUI. */
@RunWith(RobolectricTestRunner.class)
public class CuiWallpaperTest {

    @Test
    public void wallpaperFromDirectoryIsSet() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getString(R.string.cdf_wallpapers_directory));
        File created = dir;
        while (!created.getParentFile().exists()) {
            created = created.getParentFile();
        }
        assertTrue(dir.mkdirs() || dir.isDirectory());
        try {
            Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            image.eraseColor(0xff1565c0);
            for (String name : new String[] {"beach.png", "beach_small.png"}) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            HomeScreen home = HomeScreen.start();
            home.longPress(360, 500);
            home.tap(home.findById(R.id.cui_main_menu_wallpapers));
            home.tap(findWallpaper(home.find("CuiLayer")));

            ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
            home.runUntil(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
            Bitmap wallpaper = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
            assertEquals(64, wallpaper.getWidth());
            assertEquals(0xff1565c0, wallpaper.getPixel(10, 10));
        } finally {
            FileUtils.deleteQuietly(created);
        }
    }

    private static Component findWallpaper(Component component) {
        Component found = component instanceof WallpaperGridItemView ? component : null;
        for (int i = 0; found == null && i < component.getNbrChildren(); i++) {
            found = findWallpaper(component.getChild(i));
        }
        return found;
    }
}

/*
 * Writes a wallpaper image and its "_small" thumbnail into the directory named by
 * cdf_wallpapers_directory. It opens the CUI wallpaper menu and checks that the tile shows the
 * thumbnail, and that tapping the tile sets the full image as the system wallpaper. The two files
 * differ in colour, so each pixel check shows which file was read. Afterwards, everything the test
 * created on disk is removed.
 */
package com.midevo.home.desktop.cui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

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

/**
 * A wallpaper image from the device's wallpaper directory, shown by its thumbnail in the
 * CUI and picked there.
 */
@RunWith(RobolectricTestRunner.class)
public class CuiWallpaperTest {

    @Test
    public void wallpaperFromDirectoryIsSet() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getString(R.string.cdf_wallpapers_directory));
        // Finds the topmost directory level that is still missing. If only /a exists and dir is
        // /a/b/c, created ends as /a/b, so the cleanup removes the levels mkdirs adds.
        File created = dir;
        while (!created.getParentFile().exists()) {
            created = created.getParentFile();
        }
        // mkdirs returns false for a directory that already exists, so isDirectory accepts that
        // case.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        try {
            // the image, and its thumbnail in another colour
            int[] colors = {0xff1565c0, 0xffef6c00};
            String[] names = {"beach.png", "beach_small.png"};
            for (int i = 0; i < 2; i++) {
                // 64 by 32, so the width check below can tell this image from any other.
                Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
                image.eraseColor(colors[i]);
                try (FileOutputStream out = new FileOutputStream(new File(dir, names[i]))) {
                    // PNG is lossless, so the colours read back exactly; the quality value does
                    // not apply to PNG.
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            HomeScreen home = HomeScreen.start();
            home.longPress(360, 500);
            home.tap(home.findById(R.id.cui_main_menu_wallpapers));
            WallpaperGridItemView tile =
                    HomeScreen.find(home.find("CuiLayer"), WallpaperGridItemView.class);
            // Keeps running the home screen until the tile's icon has a bitmap.
            home.runUntil(() -> tile.getIcon().getBitmap() != null);
            // The second colour, so the tile shows the thumbnail file.
            assertEquals(0xffef6c00, tile.getIcon().getBitmap().getPixel(5, 5));
            home.tap(tile);

            ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
            home.runUntil(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
            Bitmap wallpaper = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
            // Width 64 and the first colour show that the full image, not the thumbnail, became
            // the wallpaper.
            assertEquals(64, wallpaper.getWidth());
            assertEquals(0xff1565c0, wallpaper.getPixel(10, 10));
        } finally {
            // Removes the created levels recursively and throws nothing, even when an earlier step
            // failed.
            FileUtils.deleteQuietly(created);
        }
    }
}

package com.midevo.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.midevo.flix.components.Component;
import com.midevo.home.desktop.DesktopPageView;
import com.midevo.home.stage.StageView;
import com.midevo.home.ui.pageview.PageItemView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the program's start. Android is the host of this app; here Robolectric is. It puts
 * a few launchable apps on the device, launches HomeActivity as Android does, lets the app's own
 * threads finish until the home screen is shown, saves target/screens/home.png and prints the
 * items on the desktop pages and the stage. Run it with: mvn -B test -Dtest=StartHome
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        HomeScreen home = HomeScreen.start();
        HomeActivity activity = home.activity;

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out. Bitmap.createBitmap throws on a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        // the system wallpaper behind the transparent home screen: a plain dark one
        bitmap.eraseColor(0xff263238);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/home.png");
        // This creates target/screens on the first run. On later runs the directory already
        // exists.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("StartHome: screenshot " + out.getAbsolutePath());
        print(home.scene(), "");
    }

    /** Prints each item view with where it lies: a desktop page or the stage. */
    private static void print(Component component, String where) {
        // An item view is a leaf here: nothing below it is printed.
        if (component instanceof PageItemView) {
            System.out.println(where + ": " + component.getName());
            return;
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            Component child = component.getChild(i);
            // Descendants below a page keep that page's label. The page number i is the child's
            // index in its parent, so non-page siblings count too.
            String childWhere = where;
            if (child instanceof DesktopPageView) {
                childWhere = "desktop page " + i;
            } else if (child instanceof StageView) {
                childWhere = "stage";
            }
            print(child, childWhere);
        }
    }
}

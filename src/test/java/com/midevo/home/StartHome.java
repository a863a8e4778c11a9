package com.midevo.home;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.midevo.flix.components.Component;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the program's start. Android is the host of this app; here Robolectric is. It puts
 * a few launchable apps on the device, launches HomeActivity as Android does, lets the app's own
 * threads finish until the home screen is shown, saves target/screens/home.png and prints what
 * the home screen holds. Run it with: mvn -B test -Dtest=StartHome
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHome {

    @Test
    public void start() throws Exception {
        DeviceApps.installAll(RuntimeEnvironment.getApplication());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MainView mainView = waitForMainView(activity);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        // the system wallpaper behind the transparent home screen: a plain dark one
        bitmap.eraseColor(0xff263238);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/home.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("StartHome: screenshot " + out.getAbsolutePath());
        print(mainView.getScene(), "");
    }

    /** Runs the main looper until the app's worker threads are done and MainView is shown. */
    public static MainView waitForMainView(HomeActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content.getChildCount() > 0 && content.getChildAt(0) instanceof MainView) {
                return (MainView) content.getChildAt(0);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the home screen was not shown");
            }
            Thread.sleep(10);
        }
    }

    private static void print(Component component, String indent) {
        System.out.println(indent + component);
        for (int i = 0; i < component.getNbrChildren(); i++) {
            print(component.getChild(i), indent + "  ");
        }
    }
}

package com.midevo.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.flix.components.Scene;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test harness: the home screen started as StartHome starts it (apps on the device, HomeActivity
 * launched as Android does), and a finger on its scene.
 */
public final class HomeScreen {

    public final ActivityController<HomeActivity> controller;
    public final HomeActivity activity;
    public final MainView view;
    /**
     * An offscreen canvas the size of the view; frames are drawn into it, as no display exists.
     */
    private final Canvas mScreen;
    /**
     * The down time of the current gesture; every event of a gesture carries it.
     */
    private long mDownTime;

    private HomeScreen(ActivityController<HomeActivity> controller, MainView view) {
        this.controller = controller;
        this.activity = controller.get();
        this.view = view;
        // The bitmap needs the view's final size, with width and height above zero, so MainView
        // must be shown and laid out first.
        mScreen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
    }

    public static HomeScreen start() throws InterruptedException {
        // Apps are installed before the activity starts, so the customization finds them.
        DeviceApps.installAll(RuntimeEnvironment.getApplication());
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup();
        // controller::get is read again on each poll, as the app may recreate the activity while
        // it starts.
        HomeScreen screen = new HomeScreen(controller, waitForMainView(controller::get));
        screen.run(500);
        return screen;
    }

    /** Ends this HomeActivity and starts a new one in the same process, as Home is started again. */
    public HomeScreen restart() throws InterruptedException {
        controller.pause().stop().destroy();
        ActivityController<HomeActivity> next = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeScreen screen = new HomeScreen(next, waitForMainView(next.get()));
        screen.run(500);
        return screen;
    }

    /** Recreates this HomeActivity, as a configuration change does, and shows the new one. */
    public HomeScreen recreate() throws InterruptedException {
        controller.recreate();
        HomeScreen screen = new HomeScreen(controller, waitForMainView(controller.get()));
        screen.run(500);
        return screen;
    }

    /** Runs the main looper until the app's worker threads are done and MainView is shown. */
    public static MainView waitForMainView(HomeActivity activity) throws InterruptedException {
        return waitForMainView(() -> activity);
    }

    /** As above, for the activity shown now: the app may recreate it while it starts. */
    private static MainView waitForMainView(Supplier<HomeActivity> activity)
            throws InterruptedException {
        // A wall-clock limit of 20 s: the app's worker threads run in real time, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ViewGroup content = activity.get().findViewById(android.R.id.content);
            if (content.getChildCount() > 0 && content.getChildAt(0) instanceof MainView) {
                return (MainView) content.getChildAt(0);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the home screen was not shown");
            }
            // The real sleep gives the worker threads time to run.
            Thread.sleep(10);
        }
    }

    /**
     * The system's part for a started service: builds the service the app started next, hands it
     * its intent and lets time pass until the service stops itself.
     */
    public <T extends Service> T runStartedService(Class<T> serviceClass) {
        // a broadcast is delivered on the main looper, and the receiver starts the service there
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next started service from the queue; null when none was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !serviceClass.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(serviceClass.getSimpleName() + " was not started: " + intent);
        }
        // Flags 0 and start id 1, as for the first start of a service.
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(serviceClass.getSimpleName() + " did not finish");
            }
            run(50);
        }
        // Leaves time for what the service posted to the main thread before it stopped.
        run(500);
        return service;
    }

    public Scene scene() {
        return view.getScene();
    }

    /**
     * Lets time pass: frames, animations, and what the app's threads post back. Robolectric has no
     * display, so each frame the view invalidated is drawn here, as the display would draw it.
     */
    public void run(long millis) {
        // Steps of 16 ms, about one frame at 60 Hz; a length that is not a multiple rounds up:
        // run(50) runs four steps, 64 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (view.isDirty()) {
                view.draw(mScreen);
            }
            try {
                // One real millisecond per frame lets the app's threads make progress.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what is due now without moving the clock, then draws once more whether or not the
        // view is dirty.
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(mScreen);
    }

    /** Lets time pass until the app's own threads have brought the condition about. */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run(16);
        }
    }

    public <T extends Component> T find(String name) {
        return scene().findByName(name);
    }

    public <T extends Component> T findById(int id) {
        return scene().findById(id);
    }

    /** The first component of the given type in the tree under (and including) component. */
    public static <T> T find(Component component, Class<T> type) {
        // Depth first, the component itself before its children; null when nothing matches.
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            T found = find(component.getChild(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The center of a component in the view's coordinates. */
    public float[] center(Component component) {
        RectF rect = ComponentTransform.calculateComponentBoundingRectOnScreen(component);
        return new float[] {rect.centerX(), rect.centerY()};
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // Kept so the MOVE and UP events that follow belong to this gesture.
            mDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool and must not be used after this.
        event.recycle();
    }

    public void tap(Component component) {
        float[] at = center(component);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        // 50 ms between down and up, well short of a long press.
        run(50);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        run(500);
    }

    /** Presses (x, y) long and lets go there, as on an empty spot. */
    public void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The finger is held 1 s so the press counts as a long press.
        run(1000);
        touch(MotionEvent.ACTION_UP, x, y);
        run(1000);
    }

    /** Presses the component long, moves the finger in steps to (x, y) and lets go there. */
    public void drag(Component component, float x, float y) {
        float[] at = center(component);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        run(1000);
        for (int i = 1; i <= 10; i++) {
            // Step i is i/10 of the way: from (0, 0) to (100, 0), step 3 lands at x 30.
            touch(MotionEvent.ACTION_MOVE, at[0] + (x - at[0]) * i / 10, at[1] + (y - at[1]) * i / 10);
            run(50);
        }
        run(500);
        touch(MotionEvent.ACTION_UP, x, y);
        run(1000);
    }

    /** A quick swipe from (x1, y1) to (x2, y2). */
    public void fling(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // run(10) still runs one 16 ms step, so the five moves span about 80 ms, fast enough to
        // count as a fling.
        for (int i = 1; i <= 5; i++) {
            run(10);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        run(1000);
    }
}

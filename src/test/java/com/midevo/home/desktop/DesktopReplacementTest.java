/*
 * Checks that a widget stored on the desktop by an earlier run, whose provider package is not
 * installed, gives way at the same place to the app widget the replacement resource names.
 * ShadowRules intercepts the loading of default_desktop_replacements and serves one rule from an
 * inline string through a proxy parser. Every other XML resource still loads through the normal
 * shadow. The test installs the replacement provider and waits for the first customization to
 * finish. It then writes the stale widget straight into storage, starts the home screen, and
 * compares the resulting note widget's class and location with those of the stored weather widget.
 */
package com.midevo.home.desktop;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Process;
import android.util.Xml;

import com.midevo.home.HomeApplication;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.widget.WidgetDevice;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.xmlpull.v1.XmlPullParser;

/**
 * The replacement rule: a desktop widget whose package is gone is replaced, at its place, by the
 * app widget that default_desktop_replacements names for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetDevice.ShadowBindingAppWidgetManager.class,
        WidgetDevice.ShadowServedAppWidgetHost.class, DesktopReplacementTest.ShadowRules.class})
public class DesktopReplacementTest {

    /** An operator's replacement rule, as it would stand in default_desktop_replacements.xml. */
    @Implements(Resources.class)
    public static class ShadowRules extends ShadowResources {
        @Implementation
        @Override
        protected XmlResourceParser loadXmlResourceParser(int id, String type) {
            // Only the replacement resource is swapped out; layouts and all other XML keep loading
            // through ShadowResources.
            if (id != R.xml.default_desktop_replacements) {
                return super.loadXmlResourceParser(id, type);
            }
            try {
                XmlPullParser xml = Xml.newPullParser();
                // The rule's class names begin with a dot, while the widget below and the
                // installed provider use the package followed by that name.
                xml.setInput(new StringReader("<settings><groups "
                        + "type=\"replace-any-widget-with-app-widget\"><group>"
                        + "<setting key=\"package-name-old\">com.example.weather</setting>"
                        + "<setting key=\"name-old\">.WeatherWidget</setting>"
                        + "<setting key=\"package-name\">com.example.notes</setting>"
                        + "<setting key=\"name\">.NoteWidget</setting>"
                        + "</group></groups></settings>"));
                // A plain pull parser is not an XmlResourceParser, so a dynamic proxy implements
                // the interface. Close returns null and does nothing; every other call is looked
                // up by name and parameter types on XmlPullParser and invoked on the string
                // parser.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) ->
                                "close".equals(method.getName()) ? null
                                        : XmlPullParser.class.getMethod(method.getName(),
                                                method.getParameterTypes()).invoke(xml, args));
            } catch (Exception e) {
                // Wrapped because the override cannot declare the checked exceptions that setInput
                // and reflection throw.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void widgetOfRemovedPackageIsReplaced() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // The replacement's target provider must exist; the weather package is never installed.
        WidgetDevice.installProvider(app, new ComponentName("com.example.notes",
                "com.example.notes.NoteWidget"), "Note", 100, 100, null);
        // the first customization has run (as the preload runs it); then the desktop as an
        // earlier run left it: a weather widget below the home page tip, whose app is now gone
        boolean[] done = new boolean[1];
        // Polls: each pass runs the pending main-looper tasks and sleeps 10 ms until the callback
        // sets the flag. The one-element array lets the lambda write it.
        app.customize(() -> done[0] = true);
        while (!done[0]) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        WidgetItem weather = new WidgetItem(5, "com.example.weather",
                "com.example.weather.WeatherWidget", Process.myUserHandle());
        weather.setPageViewName("desktop");
        // Page 0, column 1, row 2, spanning 2 by 2 cells.
        weather.setLocation(new ItemLocation(0, 1, 2, 2, 2));
        // Written after customization has run, so the item is already in storage when the home
        // screen loads.
        StorageManager.getStorage(app).insertPageViewItems("desktop",
                Collections.<Item>singletonList(weather));

        HomeScreen home = HomeScreen.start();
        // "Note" is the label given to installProvider.
        WidgetItem note = (WidgetItem) ((PageItemView) home.find("Note")).getItem();
        assertEquals("com.example.notes.NoteWidget", note.getClassName());
        assertEquals(weather.getLocation(), note.getLocation());
    }
}

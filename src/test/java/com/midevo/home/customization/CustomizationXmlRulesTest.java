/*
 * Applies desktop customization XML to a ManualDesktopCustomization, after the default
 * customization has run with all device apps plus an extra app labelled Video. xml wraps a string
 * in a pull parser, and activity builds one group of package-name, name and x settings. The cases
 * cover a column past the grid, a removal listed under a different activity name, a wrong root
 * element and broken nesting.
 */
package com.midevo.home.customization;

import static com.midevo.home.customization.FirstBootCustomizationTest.customize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.midevo.home.DeviceApps;
import com.midevo.home.HomeApplication;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.desktop.ManualDesktopCustomization;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.storage.StorageManager;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** How a desktop customization document is read. */
@RunWith(RobolectricTestRunner.class)
public class CustomizationXmlRulesTest {

    private static XmlPullParser xml(String document) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(document));
        return parser;
    }

    /**
     * Only x is set, so the activities in these documents differ only in package, name and column.
     */
    private static String activity(String pkg, String name, int x) {
        return "<group><setting key=\"package-name\">" + pkg + "</setting><setting key=\"name\">"
                + name + "</setting><setting key=\"x\">" + x + "</setting></group>";
    }

    @Test
    public void desktopDocumentRules() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        DeviceApps.installAll(app);
        DeviceApps.install(app, "com.google.android.youtube",
                "com.google.android.youtube.app.honeycomb.Shell$HomeActivity", "Video", 0xffff0000);
        customize(app);
        PackageHandler packages = app.getPackageHandler();
        PageViewCustomization desktop = new ManualDesktopCustomization(app, packages,
                StorageManager.getFolderManager(app, packages, app.getWorker()),
                StorageManager.getStorage(app), HomeApplication.getResourceManager(app), false);

        // a cell outside the 4 columns is skipped; an alias name removes the app it stands for
        assertTrue(desktop.applyCustomization(xml("<settings><groups type=\"activities\">"
                + activity("com.android.camera2", "com.android.camera.CameraLauncher", 4)
                + activity("com.android.calendar", ".AllInOneActivity", 1)
                + activity("com.google.android.youtube", ".app.honeycomb.Shell$HomeActivity", 2)
                + "</groups><groups type=\"remove-activities\">"
                + activity("com.google.android.youtube", ".HomeActivity", 0)
                + "</groups></settings>")));
        List<Item> items = desktop.getItems();
        // Camera at x = 4 lies past columns 0 to 3. The Video app added at x = 2 is taken out
        // again by the remove-activities group, which names it .HomeActivity rather than
        // Shell$HomeActivity. That leaves only Calendar.
        assertEquals(1, items.size());
        assertEquals("com.android.calendar", ((ActivityItem) items.get(0)).getPackageName());

        // A root other than settings and a stray closing tag both make applyCustomization return
        // false instead of throwing.
        assertFalse(desktop.applyCustomization(xml("<desktop />")));
        assertFalse(desktop.applyCustomization(xml("<settings></group></settings>")));
    }
}

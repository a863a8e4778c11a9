/*
 * Checks two JSON layout readers against their acceptance rules. document takes the header from
 * HomeConfigJsonSerializer and adds a two-page desktop with one icon, so each rejected case
 * differs from an accepted document in one field. assertRejected expects ConfigException from
 * HomeConfigJsonParser. The operator-format parser is given a 4 x 5 grid; items it cannot place
 * are dropped, and a wrong header throws IllegalArgumentException.
 */
package com.midevo.home.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.midevo.home.configuration.parser.jsonParser.HomeConfigJsonParser;
import com.midevo.home.configuration.serializer.HomeConfigJsonSerializer;
import com.midevo.home.desktop.VerizonDesktopConfig;
import com.midevo.home.desktop.VerizonDesktopJsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a layout document must follow before anything on the home screen changes. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJsonRulesTest {

    /**
     * Intent URI of the camera launcher activity, used as the single icon in every document built
     * here.
     */
    private static final String CAMERA = "#Intent;action=android.intent.action.MAIN;"
            + "category=android.intent.category.LAUNCHER;"
            + "component=com.android.camera2/com.android.camera.CameraLauncher;end";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** A document as the home screen writes it (its own type and version), with one desktop icon. */
    private JSONObject document(int panel, int x, int y) throws Exception {
        JSONObject icon = new JSONObject().put("intent", CAMERA).put("panel", panel).put("x", x)
                .put("y", y);
        // Only the object returned by createHomeConfigJson is used from the serializer. The
        // desktop layer is put on afterwards, and JSONObject.put replaces any desktop key already
        // present.
        return new HomeConfigJsonSerializer(mContext, null).createHomeConfigJson()
                .put("desktop", new JSONObject().put("numberOfPanels", 2)
                        .put("icons", new JSONArray().put(icon)));
    }

    private void assertRejected(String document) {
        try {
            new HomeConfigJsonParser(mContext).createConfig(document);
            fail("accepted: " + document);
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void documentNeedsItsTypeVersionAndItemsInsideTheGrid() throws Exception {
        HomeConfigJsonParser parser = new HomeConfigJsonParser(mContext);
        parser.createConfig(document(1, 3, 4).toString());
        // Panel 1, cell (3,4) is the last cell of the second page, so the accepted case sits
        // exactly on the edge that the rejected cases cross.
        assertEquals(1, parser.getLayerConfigs().get(Layers.DESKTOP).getItems().size());

        assertRejected("{\"type\": ");
        assertRejected(document(0, 0, 0).put("type", "launcherConfiguration").toString());
        assertRejected(document(0, 0, 0).put("version", 2).toString());
        // the desktop grid is 4 x 5 cells on 2 pages
        assertRejected(document(0, 0, 5).toString());
        // Panels count from 0, so with numberOfPanels 2 only panels 0 and 1 exist and panel 2 is
        // refused.
        assertRejected(document(2, 0, 0).toString());
    }

    @Test
    public void operatorFormatDropsWhatDoesNotFit() throws Exception {
        VerizonDesktopJsonParser parser = new VerizonDesktopJsonParser(mContext, 4, 5);
        JSONArray icons = new JSONArray()
                .put(new JSONObject().put("intent", CAMERA).put("panel", 0).put("x", 1).put("y", 2))
                .put(new JSONObject().put("intent", CAMERA).put("panel", 0).put("x", 4).put("y", 0))
                .put(new JSONObject().put("intent", "#Intent;action=android.intent.action.VIEW;end")
                        .put("panel", 0).put("x", 0).put("y", 0));
        JSONObject screen = new JSONObject().put("type", "launcherConfiguration").put("version", 1)
                .put("numberOfPanels", 3).put("icons", icons);
        VerizonDesktopConfig config = parser.createConfigFromJson(screen.toString());
        assertEquals(3, config.getNumberOfPages());
        // Only the first icon stays. The second has x = 4, past columns 0 to 3, and the third has
        // a VIEW intent with no component. The page count of 3 is kept even though only page 0
        // holds an item.
        assertEquals(1, config.getItems().size());
        assertEquals(1, config.getItems().get(0).getLocation().grid.col);

        // Each wrong document is a fresh copy of screen with a single header field changed, so a
        // failure points to that field alone.
        for (JSONObject wrong : new JSONObject[] {new JSONObject(screen.toString()).put("type", "x"),
                new JSONObject(screen.toString()).put("version", 2)}) {
            try {
                parser.createConfigFromJson(wrong.toString());
                fail("accepted: " + wrong);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}

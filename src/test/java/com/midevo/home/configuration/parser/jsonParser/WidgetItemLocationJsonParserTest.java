/*
 * Checks WidgetItemLocationJsonParser. Panel, x and y give the page and cell, width and height
 * give the span, and a location without width and height throws ConfigException. Both cases pass
 * "desktop" as the second argument.
 */
package com.midevo.home.configuration.parser.jsonParser;

import static org.junit.Assert.assertEquals;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.data.ItemLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetItemLocationJsonParserTest {
    private final WidgetItemLocationJsonParser mParser = new WidgetItemLocationJsonParser();

    @Test
    public void readsPanelCellAndSpan() throws Exception {
        ItemLocation location = mParser.parseItemLocation(new JSONObject(
                "{\"panel\":1,\"x\":2,\"y\":3,\"width\":4,\"height\":2}"), "desktop");
        assertEquals(new ItemLocation(1, 2, 3, 4, 2), location);
    }

    @Test(expected = ConfigException.class)
    public void missingSpanFails() throws Exception {
        mParser.parseItemLocation(new JSONObject("{\"panel\":1,\"x\":2,\"y\":3}"), "desktop");
    }
}

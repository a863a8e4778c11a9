package com.midevo.home.desktop;

import android.content.ComponentName;
import android.util.Log;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializer for converting a list of Items into Verizon desktop JSON format string.
 */
public class VerizonDesktopJsonSerializer {

    /**
     * Creates a JSON string from a list of Items. The relative order of the items is not
     * necessarily preserved during the conversion. No verification is made to ensure that the
     * Items are located within the defined column and row span.
     *
     * @param items the items to serialize
     * @param leftMostPageIndex the index of the leftmost page to include
     * @param pageSpan the number of pages to include in the JSON (starting from leftMostPageIndex)
     * @param colSpan the number of columns of the layout
     * @param rowSpan the number of rows of the layout
     * @return The items as a JSON string
     */
    public String createJsonFromItems(List<Item> items, int leftMostPageIndex, int pageSpan,
            int colSpan, int rowSpan) {
        // Stays null if any put fails, so callers get null rather than partial JSON.
        String jsonString = null;
        try {
            JSONObject rootObject = new JSONObject();
            rootObject.put("type", "launcherConfiguration");
            rootObject.put("version", 1);
            // Written as given; pages outside leftMostPageIndex..leftMostPageIndex+pageSpan-1 are
            // not filtered out.
            rootObject.put("numberOfPanels", pageSpan);

            JSONObject jsonDimensions = new JSONObject();
            jsonDimensions.put("width", colSpan);
            jsonDimensions.put("height", rowSpan);
            rootObject.put("dimensions", jsonDimensions);

            JSONArray jsonIcons = new JSONArray();
            JSONArray jsonWidgets = new JSONArray();

            // Items that are neither ActivityItem nor WidgetItem are silently left out.
            for (Item item : items) {
                if (item instanceof ActivityItem) {
                    JSONObject jsonIcon = new JSONObject();
                    ItemLocation itemLocation = item.getLocation();
                    // Panels are stored relative to the leftmost page: with leftMostPageIndex 2,
                    // page 3 is written as panel 1. Pages left of it come out negative.
                    jsonIcon.put("panel", getPanelIndex(leftMostPageIndex, itemLocation.page));
                    jsonIcon.put("x", itemLocation.grid.col);
                    jsonIcon.put("y", itemLocation.grid.row);
                    jsonIcon.put("intent", item.getIntent().toUri(0));
                    jsonIcons.put(jsonIcon);
                } else if (item instanceof WidgetItem) {
                    JSONObject jsonWidget = new JSONObject();
                    ItemLocation itemLocation = item.getLocation();
                    jsonWidget.put("panel", getPanelIndex(leftMostPageIndex, itemLocation.page));
                    jsonWidget.put("x", itemLocation.grid.col);
                    jsonWidget.put("y", itemLocation.grid.row);
                    jsonWidget.put("width", itemLocation.grid.colSpan);
                    jsonWidget.put("height", itemLocation.grid.rowSpan);
                    // Written as "package/class", the form the parser reads back with
                    // unflattenFromString.
                    jsonWidget.put("component", new ComponentName(item.getPackageName(),
                            ((WidgetItem) item).getClassName()).flattenToString());
                    jsonWidgets.put(jsonWidget);
                }
            }

            // Empty arrays are omitted; the parser treats a missing "icons" or "widgets" key as no
            // items.
            if (jsonIcons.length() > 0) {
                rootObject.put("icons", jsonIcons);
            }

            if (jsonWidgets.length() > 0) {
                rootObject.put("widgets", jsonWidgets);
            }

            jsonString = rootObject.toString();
        } catch (JSONException e) {
            Log.w("JsonSerializer", "JSON serialization failed: " + e.getMessage());
        }

        return jsonString;
    }

    /**
     * Converts an absolute page index to a panel index relative to the first exported page.
     */
    private int getPanelIndex(int leftMostPageIndex, int pageIndex) {
        return pageIndex - leftMostPageIndex;
    }
}

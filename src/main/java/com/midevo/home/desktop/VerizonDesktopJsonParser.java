/*
 * Turns a JSON launcher configuration into a desktop configuration of widget and icon items.
 * createConfigFromJson checks the type and version, reads the page count, then walks the widgets
 * and the icons in that order. Each entry goes to addWidget or addIcon, which check it against the
 * grid size given to the constructor and the page count just read, then evict earlier items it
 * overlaps. A malformed or out-of-range entry is logged and skipped, while a bad root object, type
 * or version fails the whole parse.
 */
package com.midevo.home.desktop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser class for converting JSON string into Desktop configuration. Only format type
 * "launcherConfiguration" and version 1 is supported.
 */
public class VerizonDesktopJsonParser {

    private static final String TAG = "DesktopJsonParser";

    private final int mColSpan;
    private final int mRowSpan;
    private final int mDefaultNumberOfPages;
    /**
     * Set on each parse and read by isWithinBounds, so it must be assigned before any item is
     * added.
     */
    private int mNumberOfPages;

    /**
     * Constructor.
     *
     * @param context Context.
     * @param desktopColumnCount Desktop column count.
     * @param desktopRowCount Desktop row count.
     */
    public VerizonDesktopJsonParser(Context context, int desktopColumnCount,
            int desktopRowCount) {
        // Default number of desktop pages from resources
        mDefaultNumberOfPages = context.getResources().getInteger(R.integer.verizon_default_number_of_pages);
        mColSpan = desktopColumnCount;
        mRowSpan = desktopRowCount;
    }

    /**
     * Creates a VerizonDesktopConfig object from the provided JSON string.
     *
     * @param jsonString the JSON string
     * @return The desktop configuration represented by the JSON.
     * @throws JSONException If there is an error parsing the JSON string.
     * @throws IllegalArgumentException If the provided JSON is incompatible with this parser
     */
    public VerizonDesktopConfig createConfigFromJson(String jsonString)
            throws JSONException, IllegalArgumentException {
        // Invalid JSON, or a missing or non-numeric "type" or "version", throws JSONException out
        // of this method rather than being caught per entry.
        JSONObject rootObject = new JSONObject(jsonString);

        if (!"launcherConfiguration".equals(rootObject.getString("type"))) {
            throw new IllegalArgumentException("Only type launcherConfiguration is supported");
        }

        if (rootObject.getInt("version") != 1) {
            throw new IllegalArgumentException("Unsupported format version");
        }

        // Falls back to the resource default when the key is absent or not a number; this must run
        // before the loops because the page bound check depends on it.
        mNumberOfPages = rootObject.optInt("numberOfPanels", mDefaultNumberOfPages);
        ArrayList<Item> items = new ArrayList<Item>();

        JSONArray jsonWidgets = rootObject.optJSONArray("widgets");
        if (null != jsonWidgets) {
            for (int i = 0; i < jsonWidgets.length(); i++) {
                // The try sits inside the loop so one bad entry (missing key, wrong type,
                // non-object element) drops only that entry.
                try {
                    JSONObject jsonWidget = jsonWidgets.getJSONObject(i);
                    int page = jsonWidget.getInt("panel");
                    int col = jsonWidget.getInt("x");
                    int row = jsonWidget.getInt("y");
                    int colSpan = jsonWidget.getInt("width");
                    int rowSpan = jsonWidget.getInt("height");
                    // unflattenFromString returns null for a string without a '/' separator;
                    // addWidget then rejects the entry instead of throwing.
                    ComponentName componentName =
                            ComponentName.unflattenFromString(jsonWidget.getString("component"));
                    addWidget(items, page, col, row, colSpan, rowSpan, componentName);
                } catch (JSONException e) {
                    Log.w(TAG, "JSON parsing failed: " + e.getMessage());
                }
            }
        }

        // Icons are added after widgets, so an icon that overlaps a widget removes that widget.
        JSONArray jsonIcons = rootObject.optJSONArray("icons");
        if (null != jsonIcons) {
            for (int i = 0; i < jsonIcons.length(); i++) {
                try {
                    JSONObject jsonIcon = jsonIcons.getJSONObject(i);
                    int page = jsonIcon.getInt("panel");
                    int col = jsonIcon.getInt("x");
                    int row = jsonIcon.getInt("y");
                    String intentUri = jsonIcon.getString("intent");
                    // A malformed URI throws URISyntaxException, caught below and logged
                    // separately from JSON errors.
                    Intent intent = Intent.parseUri(intentUri, 0);
                    addIcon(items, page, col, row, intent);
                } catch (URISyntaxException e) {
                    Log.w(TAG, "intent parsing failed: " + e.getMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSON parsing failed: " + e.getMessage());
                }
            }
        }

        return new VerizonDesktopConfig(items, mNumberOfPages);
    }

    private void addIcon(ArrayList<Item> items, int page, int col, int row, Intent intent) {
        ComponentName componentName = intent.getComponent();
        ItemLocation location = new ItemLocation(page, col, row, 1, 1);

        // Only main/launcher intents with an explicit component are accepted, and icons always
        // occupy a single 1x1 cell.
        if (isWithinBounds(location) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction()) && componentName != null) {
            ActivityItem item = new ActivityItem(componentName);
            item.setPageViewName("desktop");
            item.setLocation(location);
            // Removing overlaps before adding means the later entry wins, so two entries at the
            // same cell leave only the last one.
            removeOverlappingItems(item, items);
            items.add(item);
        } else {
            Log.w(TAG, "invalid icon data for " + componentName);
        }
    }

    private void addWidget(ArrayList<Item> items, int page, int col, int row, int colSpan,
            int rowSpan, ComponentName componentName) {
        ItemLocation location = new ItemLocation(page, col, row, colSpan, rowSpan);

        if (isWithinBounds(location) && componentName != null) {
            WidgetItem item = new WidgetItem(componentName);
            item.setPageViewName("desktop");
            item.setLocation(location);
            removeOverlappingItems(item, items);
            items.add(item);
        } else {
            Log.w(TAG, "invalid widget data for " + componentName);
        }
    }

    private boolean isWithinBounds(ItemLocation location) {
        // The span must fit inside the grid: with 4 columns, col 2 and colSpan 2 gives 4 <= 4 and
        // passes, but colSpan 3 gives 5 and fails. The page must be in [0, mNumberOfPages).
        return location.grid.row >= 0
                && location.grid.col >= 0
                && location.grid.rowSpan >= 1
                && location.grid.colSpan >= 1
                && location.grid.row + location.grid.rowSpan <= mRowSpan
                && location.grid.col + location.grid.colSpan <= mColSpan
                && location.page >= 0
                && location.page < mNumberOfPages;
    }

    /**
     * Every overlapping item is removed, not just the first, so a wide widget can evict several
     * icons; Iterator.remove avoids ConcurrentModificationException while deleting during the
     * walk.
     */
    private static void removeOverlappingItems(Item newItem, ArrayList<Item> existingItems) {
        Iterator<Item> iterator = existingItems.iterator();

        while (iterator.hasNext()) {
            Item existingItem = iterator.next();

            if (newItem.getLocation().overlaps(existingItem.getLocation())) {
                iterator.remove();
            }
        }
    }
}

/*
 * Writes an item's desktop location into its JSON: the panel index relative to the leftmost page,
 * the column and the row. Widgets and advanced widgets also get their column and row spans.
 */
package com.midevo.home.configuration.serializer;

import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

public class DesktopItemLocationSerializer implements ItemLocationSerializable {

    /**
     * The page number that maps to panel 0; a page further left would give a negative panel.
     */
    private final int mLeftmostPageIndex;

    public DesktopItemLocationSerializer(int leftmostPageIndex) {
        mLeftmostPageIndex = leftmostPageIndex;
    }

    @Override
    public void addLocationAttributes(JSONObject jsonObject, Item item) throws JSONException {
        ItemLocation itemLocation = item.getLocation();
        jsonObject.put("panel", getPanelIndex(itemLocation.page));
        jsonObject.put("x", itemLocation.grid.col);
        jsonObject.put("y", itemLocation.grid.row);
        if (hasDimensions(item)) {
            jsonObject.put("width", itemLocation.grid.colSpan);
            jsonObject.put("height", itemLocation.grid.rowSpan);
        }
    }

    /**
     * Only the two widget types get width and height; every other item type is written without
     * spans.
     */
    private boolean hasDimensions(Item item) {
        return (item instanceof WidgetItem || item instanceof AdvWidgetItem);
    }

    /**
     * Example: with a leftmost page of -2, page 0 becomes panel 2 and page -2 becomes panel 0.
     * DesktopJsonSerializer uses the same method for defaultPanel, so both share one base.
     */
    public int getPanelIndex(int page) {
        return page - mLeftmostPageIndex;
    }
}

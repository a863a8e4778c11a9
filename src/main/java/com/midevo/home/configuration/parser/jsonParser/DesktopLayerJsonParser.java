/*
 * Builds the DesktopConfig for one desktop layer from the full configuration JSON. Page count and
 * default page come from the layer object, and the grid size comes from integer resources. Each
 * LayerGroups group present in the JSON is turned into items by the inherited createGroupItems.
 * The combined list is checked for overlap before it is added, and verifyBounds decides whether a
 * location fits this grid.
 */
package com.midevo.home.configuration.parser.jsonParser;

import android.content.Context;
import android.content.res.Resources;

import com.midevo.home.R;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.ConfigExceptionReason;
import com.midevo.home.configuration.DesktopConfig;
import com.midevo.home.configuration.Layers;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DesktopLayerJsonParser extends JsonLayerParser {
    private static final String TAG = DesktopLayerJsonParser.class.getSimpleName();
    private final Context mContext;
    /**
     * Used when the layer gives no numberOfPanels.
     */
    private final int mDefaultNumberOfPages;
    private final int mRowSpan;
    private final int mColSpan;

    public DesktopLayerJsonParser(Context context) {
        mContext = context;
        Resources resources = context.getResources();
        mDefaultNumberOfPages = resources.getInteger(R.integer.desktop_break_point_number_pages);
        mRowSpan = resources.getInteger(R.integer.desktop_row_span);
        mColSpan = resources.getInteger(R.integer.desktop_col_span);
    }

    @Override
    protected Config createConfig(String configJsonString, Layers layer)
            throws ConfigException {
        JSONObject jsonLayer = JsonParserUtil.getLayer(configJsonString, layer);
        if (jsonLayer == null) {
            // A missing layer yields null, which HomeConfigJsonParser skips instead of storing.
            return null;
        }

        List<Item> allItemsInLayer = new ArrayList<>();
        int numberOfPages = jsonLayer.optInt("numberOfPanels", mDefaultNumberOfPages);
        // Without defaultPanel the middle page is chosen by integer division: both 5 pages and 4
        // pages give page 2.
        int defaultPage = jsonLayer.optInt("defaultPanel", numberOfPages / 2);
        // The config is made before any item is parsed because createGroupItems takes it as input.
        DesktopConfig config = new DesktopConfig(
                numberOfPages, defaultPage, mColSpan, mRowSpan, 0, layer.getLayer());

        LayerGroups[] desktopLayerGroups = LayerGroups.values();
        for (LayerGroups group : desktopLayerGroups) {
            JSONArray items = JsonParserUtil.getGroup(configJsonString, layer, group);
            if (items == null) {
                continue;
            }
            List<Item> itemList = createGroupItems(
                    mContext, layer, group, config, items, true);
            allItemsInLayer.addAll(itemList);
        }
        // Overlap is checked across all groups at once, before addItems, so the config receives
        // items only after the check returns.
        verifyOverlap(allItemsInLayer);
        config.addItems(allItemsInLayer);
        return config;
    }

    @Override
    protected void verifyBounds(ItemLocation loc, Config layerConfig)
            throws ConfigException {

        boolean isValid = false;
        if (layerConfig instanceof DesktopConfig) {

            DesktopConfig config = (DesktopConfig) layerConfig;
            // An item must start inside the grid and end at or before its edge. With a row span of
            // 4, row 2 with span 2 ends at 4 and fits, while row 3 with span 2 ends at 5 and
            // fails.
            if (loc.grid.row >= 0
                && loc.grid.col >= 0
                && loc.grid.rowSpan >= 1
                && loc.grid.colSpan >= 1
                && loc.grid.row + loc.grid.rowSpan <= config.getRowSpan()
                && loc.grid.col + loc.grid.colSpan <= config.getColSpan()
                && loc.page >= 0
                && loc.page < config.getNumberOfPages()) {
                isValid = true;
            }

        }

        // A config that is not a DesktopConfig leaves isValid false and is reported as a bounds
        // failure as well.
        if (!isValid) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    ConfigExceptionReason.BOUNDS.getExceptionReason()), TAG, loc, layerConfig);
        }
    }
}

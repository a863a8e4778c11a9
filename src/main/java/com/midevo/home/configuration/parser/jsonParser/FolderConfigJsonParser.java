/*
 * Turns a folder JSON entry, together with its already parsed child items, into a FolderItem.
 * parseFolder reads the location with a desktop or stage location parser chosen by the type of the
 * layer config, then reads the name and optional category. It passes FolderConfigData to the
 * inherited buildItem, and the overrides here validate that data, build the item and check it. The
 * children are renumbered onto one folder page and attached as temporary items.
 */
package com.midevo.home.configuration.parser.jsonParser;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.midevo.home.R;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.DesktopConfig;
import com.midevo.home.configuration.StageConfig;
import com.midevo.home.configuration.parser.FolderConfigData;
import com.midevo.home.configuration.parser.ItemConfigData;
import com.midevo.home.configuration.parser.ItemConfigParser;
import com.midevo.home.customization.CustomizationUtils;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderConfigJsonParser extends ItemConfigParser {

    private static final String TAG = FolderConfigJsonParser.class.getSimpleName();

    /**
     * The two resource arrays are passed together to CustomizationUtils.getFolderName to turn a
     * category into a display name.
     */
    private final String[] mCategories;
    private final String[] mFolderLocalizedNames;

    protected FolderConfigJsonParser(Context context) {
        super(context);
        Resources res = context.getResources();
        mCategories = res.getStringArray(R.array.folder_categories);
        mFolderLocalizedNames = res.getStringArray(R.array.folder_localized_names);
    }

    @Override
    protected void validateParsedData(ItemConfigData data) throws ConfigException {
        FolderConfigData folderData = (FolderConfigData) data;

        boolean isParsedDataValid = folderData.isItemConfigDataValid();
        if (!isParsedDataValid) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    "Parsed data for Folder is not valid "), TAG, data);
        }
    }

    @Override
    protected boolean isItemInfoValid(Item item) throws ConfigException {
        FolderItem folderItem = (FolderItem)item;
        // A folder passes only with a valid location and a non-null name.
        return isLocationValid(item) && folderItem.getName() != null;
    }

    @Override
    protected Item createItem(ItemConfigData data) throws ConfigException {
        FolderConfigData folderData = (FolderConfigData)data;
        String folderName;
        // A category takes precedence over the name key when both are present.
        if (folderData.isCategorySet()) {
            folderName = CustomizationUtils.getFolderName(
                    mCategories,
                    mFolderLocalizedNames,
                    folderData.getCategory());
        } else {
            folderName = folderData.getName();
        }

        FolderItem item = new FolderItem(folderName, null);
        List<Item> folderItems = folderData.getFolderItems();
        // Children are relocated before they are attached, so their locations from the JSON do not
        // survive inside the folder.
        updateFolderItemsProperties(folderItems);
        item.addTemporaryItems(folderItems);
        return item;
    }

    public FolderItem parseFolder(JSONObject folder, String layer, List<Item> folderItems, Config config)
            throws ConfigException {
        ItemLocation itemLocation = null;
        String name = null;
        // Parse location
        try {
            itemLocation = createItemLocation(folder, layer, config);
            // Parse name
            name = folder.getString("name");
        } catch (JSONException exception) {
            // name is read after the location, so when the location parse fails it is reported as
            // null.
            ConfigExceptionHandler.trackAndThrowException(exception, TAG, itemLocation, name);
        }

        // category is optional; when it is missing or empty, the name key becomes the folder
        // title.
        String categoryName = folder.optString("category", "");
        boolean isCategorySet = !TextUtils.isEmpty(categoryName);
        FolderConfigData folderData = new FolderConfigData(itemLocation, layer, name, categoryName,
                isCategorySet, folderItems);
        Item item = buildItem(folderData);

        FolderItem folderItem = null;
        if (item instanceof FolderItem) {
            folderItem = (FolderItem)item;
        } else {
            ConfigExceptionHandler.trackAndThrowException(
                    new ConfigException("Parsing of folder failed"), TAG, folder, item);
        }
        return folderItem;
    }

    private ItemLocation createItemLocation(JSONObject item, String layer, Config config)
            throws ConfigException {
        ItemLocation itemLocation = null;
        ItemLocationJsonParser locationParser;
        // The location format follows the layer config type. Any other config type is rejected
        // with a ConfigException straight away, outside the JSONException handling.
        if (config instanceof DesktopConfig) {
            locationParser = new DesktopItemLocationJsonParser();
        } else if (config instanceof StageConfig) {
            locationParser = new StageItemLocationJsonParser();
        } else {
            throw new ConfigException("Config " + config.toString() + "is not supported");
        }
        itemLocation = locationParser.parseItemLocation(item, layer);
        return itemLocation;
    }

    private void updateFolderItemsProperties(List<Item> folderItems) {
        int index = 0;
        for (Item item : folderItems) {
            // Each child gets page 0 and its position in the list as index, so three children end
            // up at 0, 1 and 2 in list order.
            item.setLocation(new ItemLocation(0, index));
            item.setPageViewName("folder");
            index++;
        }
    }
}

/*
 * Keeps an ordered list of suggestion items that may have gaps, built from the default and custom
 * XML resources of the "search_suggestions" page view, and saves the compacted result to Storage.
 * An item with an explicit position is inserted at that index, with null padding filling any gap
 * before it. An item with position -1 takes the first null gap or is appended. getItems skips the
 * gaps, renumbers positions from 0 on page 0 and stops at a limit that depends on whether online
 * suggestions are enabled; store persists exactly that list.
 */
package com.midevo.home.search;

import android.content.Context;
import android.content.res.Resources;

import com.midevo.home.R;
import com.midevo.home.customization.PageViewCustomization;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.storage.Storage;
import com.midevo.home.util.HomeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * Customization of the search suggestions page view, supporting the groups
 * {@code activities} and {@code remove-activities}.
 */
public class SearchSuggestionsCustomization extends PageViewCustomization {
    private static final String[] SUPPORTED_TAGS = {
            "activities", "remove-activities"
    };
    private final Storage mStorage;
    /**
     * Null entries are placeholders left by padding in insert, and addInFirstAvailable can fill
     * them later.
     */
    private final LinkedList<Item> mItems;
    private final int mMaxNbrOfItemsOffline;
    private final int mMaxNbrOfItemsOnline;
    private final UserSettings mUserSettings;

    public SearchSuggestionsCustomization(Context context, PackageHandler packageHandler, Storage storage, UserSettings userSettings) {
        super(context, packageHandler, null);
        mStorage = storage;
        mItems = new LinkedList<>();

        Resources res = context.getResources();
        mMaxNbrOfItemsOffline = res.getInteger(R.integer.search_suggestions_max_items_offline);
        mMaxNbrOfItemsOnline = res.getInteger(R.integer.search_suggestions_max_items_online);
        mUserSettings = userSettings;
    }

    @Override
    protected boolean supportsGroup(String group) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, group);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.search_suggestions_customization_id);
    }

    @Override
    protected String getPageViewName() {
        return "search_suggestions";
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.search_suggestions_default);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.search_suggestions_custom);
    }

    /**
     * Example: if the active limit is 6, positions 0 to 5 and -1 are accepted, while 6 and -2 are
     * rejected.
     */
    @Override
    protected boolean isWithinBounds(ItemLocation newLocation) {
        // A position of -1 means the first available position.
        return newLocation.position == -1
                || newLocation.position >= 0 && newLocation.position < getMaxNbrOfItems();
    }

    private int getMaxNbrOfItems() {
        return mUserSettings.isOnlineSuggestionsEnabled() ? mMaxNbrOfItemsOnline : mMaxNbrOfItemsOffline;
    }

    @Override
    protected void removeOverlappingItems(Item newItem) {
        // Overlap operations not needed in this case;
    }

    @Override
    protected boolean onAddItem(Item item) {
        // Removing first means that adding an equal item again moves it instead of leaving a
        // duplicate.
        removeItem(item);
        if (item.getLocation().position != -1) {
            insert(item);
        } else {
            addInFirstAvailable(item);
        }
        return true;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        return mItems.remove(item);
    }

    private void addInFirstAvailable(Item newItem) {
        boolean added = false;
        ListIterator<Item> iterator = mItems.listIterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item == null) {
                // Filling the gap in place keeps the indexes of later items unchanged.
                iterator.set(newItem);
                added = true;
                break;
            }
        }
        if (!added) {
            mItems.add(newItem);
        }
    }

    private void insert(Item item) {
        int position = item.getLocation().position;
        // Example: with 2 entries and position 4, two nulls are appended, giving size 4, and the
        // item goes in at index 4; a position below the size shifts later entries back instead of
        // replacing one.
        while (mItems.size() < position) {
            mItems.add(null);
        }
        mItems.add(position, item);
    }

    @Override
    protected List<Item> getItems() {
        int position = 0;
        int maxNbrOfItems = getMaxNbrOfItems();
        List<Item> resultList = new ArrayList<>(maxNbrOfItems);
        // Example: [A, null, B, C] with a limit of 2 gives A position 0 and B position 1, and
        // leaves C out; the stored items' locations are overwritten as a side effect.
        for (Item item : mItems) {
            if (item == null) {
                continue;
            }
            ItemLocation location = new ItemLocation(0, position++);
            item.setLocation(location);
            resultList.add(item);
            if (position >= maxNbrOfItems) {
                break;
            }
        }
        return resultList;
    }

    @Override
    public void clearData() {
        mStorage.clear(getPageViewName());
    }

    @Override
    protected void store() {
        mStorage.insertPageViewItems(getPageViewName(), getItems());
    }
}

/*
 * Base for layer parsers: it supplies a shared overlap check over a list of items and leaves bound
 * checking and config creation to subclasses. verifyOverlap collects every item that overlaps some
 * other item in the list and, if there are any, reports them through ConfigExceptionHandler with
 * the OVERLAP reason.
 */
package com.midevo.home.configuration.parser;

import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.ConfigExceptionReason;
import com.midevo.home.configuration.Layers;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

public abstract class LayerParser {

    private static final String TAG = LayerParser.class.getSimpleName();

    protected void verifyOverlap(final List<Item> items) throws ConfigException {
        final List<Item> overlappingItems = getOverlapItems(items);

        if (!overlappingItems.isEmpty()) {
            final ConfigException configException = new ConfigException(
                    ConfigExceptionReason.OVERLAP.getExceptionReason());
            // All overlapping items are gathered before reporting, so the handler receives both
            // items of each clashing pair.
            ConfigExceptionHandler.trackAndThrowException(configException, TAG, overlappingItems);
        }
    }

    private boolean overlaps(final List<Item> items, final Item itemToVerify) {
        boolean overlap = false;
        ItemLocation locationToCheckAgainst;

        for (Item item : items) {
            locationToCheckAgainst = item.getLocation();
            // Items equal to itemToVerify are skipped. This excludes the item itself, and also any
            // other item that equals it.
            if (!item.equals(itemToVerify) && locationToCheckAgainst.overlaps(itemToVerify.getLocation())) {
                overlap = true;
                break;
            }
        }

        return overlap;
    }

    private List<Item> getOverlapItems(final List<Item> items) {
        List<Item> overlappingItems = new ArrayList<>();
        // Checks every item against every other item, so the cost grows with the square of the
        // list size.
        for (Item item : items) {
            if (overlaps(items, item)) {
                overlappingItems.add(item);
            }
        }
        return overlappingItems;
    }

    protected abstract void verifyBounds(ItemLocation itemLocation, Config config) throws ConfigException;

    protected abstract Config createConfig(String config, Layers layers) throws ConfigException;
}

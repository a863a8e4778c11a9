/*
 * Reads badges from an optional upgrade XML file and writes them to storage. parse walks the
 * parser event by event and tracks the activity item of the current entry. Each string value tag
 * becomes a BadgeData for that item, owned by the calling process's user, and is appended to a
 * list. storeData then inserts the whole list in one call, so it stores nothing unless parse has
 * run first. The other lifecycle hooks do nothing.
 */
package com.midevo.home.badge;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.midevo.home.R;
import com.midevo.home.customization.StringUtil;
import com.midevo.home.customization.UpgradeCustomizationBase;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.storage.BadgeData;
import com.midevo.home.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Upgrades customization for badges
 */
public class BadgeUpgradeCustomization extends UpgradeCustomizationBase {

    private final Storage mStorage;

    /**
     * Filled by parse in document order. Nothing here clears it, so parsing twice appends the
     * entries again.
     */
    private final List<BadgeData> mBadges = new ArrayList<>();

    public BadgeUpgradeCustomization(Context context, Storage storage) {
        super(context);
        mStorage = storage;
    }

    @Override
    public int getCustomizationIdentifier() {
        // The identifier comes from an integer resource, not a constant.
        return mContext.getResources().getInteger(R.integer.customization_badges);
    }

    @Override
    public String getName() {
        return "Badge upgrade customization";
    }

    @Override
    public void preCustomization() {
    }

    @Override
    public void clearData() {
    }

    @Override
    public void storeData() {
        // An empty list is passed as is if parse found no valid entries.
        mStorage.insertBadges(mBadges);
    }

    @Override
    public void postCustomization() {
    }

    @Override
    public void finalizeCustomization() {
    }

    @Override
    public String getUpgradeFile(Context context) {
        return "badges.xml.gz";
    }

    @Override
    protected boolean isOptional() {
        return true;
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The first event must be a start tag; any other first event throws IllegalStateException
        // carrying the parser text.
        int eventType = parser.next();
        String customizationName = getName();
        // Holds the item from the last ActivityInfo tag of the entry being read; it is reset when
        // that entry ends.
        Item currentItem = null;

        if (eventType != XmlPullParser.START_TAG) {
            throw new IllegalStateException(parser.getText());
        }

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if ("badges".equals(tagName)) {
                        // A version other than 1, including the -1 fallback, only logs a warning
                        // and parsing goes on. The other container tags below follow the same
                        // rule.
                        int version =
                                StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(customizationName, "Unknown badges version!");
                        }
                    } else if ("java.util.HashMap".equals(tagName)) {
                        int version =
                                StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(customizationName, "Unknown hashmap version!");
                        }
                    } else if ("com.sonyericssonm.storage.externalfactories.EntryObject"
                            .equals(tagName)) {
                        int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(customizationName, "Unknown entry object version!");
                        }
                    } else if ("com.sonyericssonm.storage.externalfactories.KeyObject".equals(
                            tagName)) {
                        int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(customizationName, "Unknown key object version!");
                        }
                    } else if ("com.sonyericssonm.storage.externalfactories.ValueObject"
                            .equals(tagName)) {
                        int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(customizationName, "Unknown value object version!");
                        }
                    } else if ("java.lang.String".equals(tagName)) {
                        // A value tag attaches to the ActivityInfo item of its own entry. A value
                        // in an entry without an item, or without a "string" attribute, is skipped.
                        String badgeValue = parser.getAttributeValue(null, "string");
                        if (null == currentItem || null == badgeValue) {
                            Log.w(customizationName, "Parse failed");
                        } else {
                            // The item is cast to ActivityItem to get the activity name. The user
                            // is always the current process's user, whatever the file holds.
                            BadgeData badgeData = new BadgeData(badgeValue,
                                    currentItem.getPackageName(),
                                    ((ActivityItem) currentItem).getName(), Process.myUserHandle());
                            mBadges.add(badgeData);
                        }
                    } else if (
                            "com.sonyericssonm.home.data.ActivityInfo".equals(tagName)) {
                        // The parsed item becomes the target for later value tags in the same
                        // entry and may be null.
                        ParseResult result = parseInfo(parser);
                        currentItem = result.item;
                    } else {
                        // Unknown tags are only logged; the loop keeps going, so their child
                        // elements are still visited.
                        Log.w(customizationName,
                                "Unknown start tag " + tagName + " for " + getName());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Clearing at the end of each entry stops a value from attaching to the
                    // previous entry's item. For example, if entry A has an item and a value and
                    // entry B has only a value, B's value logs "Parse failed" and is skipped.
                    if ("com.sonyericssonm.storage.externalfactories.EntryObject"
                            .equals(parser.getName())) {
                        currentItem = null;
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        // Once END_DOCUMENT is reached the result is always true; failures surface only as
        // exceptions.
        return true;
    }
}

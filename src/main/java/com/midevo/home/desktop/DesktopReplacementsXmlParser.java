/*
 * Turns one settings group from replacements XML into entries of the out map. Each old item whose
 * package and class name match the group's old package and qualified old name is mapped to a new
 * WidgetItem or ActivityItem built from the group's new package and name. Only two pairings
 * produce entries: a widget group type with a WidgetItem or AdvWidgetItem, and an activities group
 * type with an ActivityItem. A group that lacks the old package or the old name adds nothing.
 */
package com.midevo.home.desktop;

import android.content.Context;

import com.midevo.home.customization.CustomizationUtils;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.replacements.ReplacementsXmlParser;

import java.util.List;
import java.util.Map;

public class DesktopReplacementsXmlParser extends ReplacementsXmlParser {

    public DesktopReplacementsXmlParser(Context context) {
        super(context);
    }

    @Override
    protected void handleSettingsGroup(ReplacementsXmlParser.SettingsGroup settingsGroup,
            List<Item> oldItems, Map<Item, Item> outReplacementMap) {

        String oldXmlPackageName = settingsGroup.settings.get("package-name-old");
        // The old name is combined with the old package by getQualifiedName before it is compared
        // with each item's class name.
        String oldXmlName = CustomizationUtils.getQualifiedName(
                settingsGroup.settings.get("name-old"), oldXmlPackageName);

        if (oldXmlPackageName == null || oldXmlName == null) {
            return;
        }

        boolean isAppWidgetReplacement = "replace-any-widget-with-app-widget"
                .equals(settingsGroup.type);
        boolean isActivitiesReplacement = "replace-activities".equals(settingsGroup.type);

        for (Item oldItem : oldItems) {
            String oldName = getClassNameFromItem(oldItem);
            String oldPackageName = oldItem.getPackageName();

            // Items of other types give a null class name here and are skipped.
            if (oldName == null || oldPackageName == null
                    || !oldXmlPackageName.equals(oldPackageName) || !oldXmlName.equals(oldName)) {
                continue;
            }

            // The new names are read again for each matching item but are the same every time; a
            // group without them adds nothing.
            String newXmlPackageName = settingsGroup.settings.get("package-name");
            String newXmlName = CustomizationUtils.getQualifiedName(
                    settingsGroup.settings.get("name"), newXmlPackageName);

            if (newXmlPackageName == null || newXmlName == null) {
                continue;
            }

            if (isAppWidgetReplacement
                    && (oldItem instanceof WidgetItem || oldItem instanceof AdvWidgetItem)) {
                WidgetItem newItem = new WidgetItem(newXmlPackageName, newXmlName);
                // Map.put replaces any earlier entry for this old item, so when several groups
                // match, the last one handled wins.
                outReplacementMap.put(oldItem, newItem);
            } else if (isActivitiesReplacement && oldItem instanceof ActivityItem) {
                ActivityItem newItem = new ActivityItem(newXmlPackageName, newXmlName);
                outReplacementMap.put(oldItem, newItem);
            }
        }
    }

    private static String getClassNameFromItem(Item item) {
        String className = null;

        if (item instanceof AdvWidgetItem) {
            AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
            className = advWidgetItem.getClassName();
        } else if (item instanceof WidgetItem) {
            WidgetItem widgetItem = (WidgetItem) item;
            className = widgetItem.getClassName();
        } else if (item instanceof ActivityItem) {
            ActivityItem activityItem = (ActivityItem) item;
            className = activityItem.getName();
        }

        return className;
    }
}

package com.midevo.home.model;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.statistics.StatisticsItem;
import com.midevo.home.statistics.StatisticsManager;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

/**
 * Contains comparators for applications, as well as useful wrappers.
 */
public class AppComparators {
    /**
     * Creates a new alphabetical comparator, which is useful for
     * {@link java.util.Collections#sort(List, java.util.Comparator)}. The
     * entries in the map must be resource filled.
     *
     * @param appLabelMap A map from a item to its corresponding resource item
     * @return A new alphabetical comparator
     */
    public static Comparator<Item> getAlphabeticalComparator(
            final Map<Item, ResourceItem> appLabelMap) {
        // Items missing from the map sort by the empty label, so they group together ahead of
        // labelled items.
        return new Comparator<Item>() {
            // Collator follows the default locale at creation time, giving locale-aware rather
            // than plain code-point ordering.
            private final Collator collator = Collator.getInstance();

            public int compare(Item entry1, Item entry2) {
                String label1 = "";
                ResourceItem resourceItem1 = appLabelMap.get(entry1);
                if (resourceItem1 != null) {
                    label1 = resourceItem1.getLabel();
                }

                String label2 = "";
                ResourceItem resourceItem2 = appLabelMap.get(entry2);
                if (resourceItem2 != null) {
                    label2 = resourceItem2.getLabel();
                }

                return collator.compare(label1, label2);
            }
        };
    }

    /**
     * Creates a new install time comparator, which is useful for
     * {@link java.util.Collections#sort(List, java.util.Comparator)}. If two
     * items have the same installation time, a secondary alphabetical criterion
     * is used unless appLabelMap is null. The entries in the map must be resource
     * filled.
     *
     * @param installTimeMap A map from an activity item to its install time
     * @param appLabelMap A map from an item to its corresponding resource item
     * @return A new install time comparator
     */
    public static Comparator<Item> getInstallTimeComparator(
            final Map<ActivityItem, Long> installTimeMap,
            final Map<Item, ResourceItem> appLabelMap) {
        return getInstallTimeComparator(installTimeMap, appLabelMap, false);
    }

    /**
     * Creates a new install time comparator, which is useful for
     * {@link java.util.Collections#sort(List, java.util.Comparator)}. If two
     * items have the same installation time, a secondary alphabetical criterion
     * is used unless appLabelMap is null. The entries in the map must be resource
     * filled.
     *
     * @param installTimeMap A map from an activity item to its install time
     * @param appLabelMap A map from an item to its corresponding resource item
     * @param reverse True if order should be reversed, false otherwise
     * @return A new install time comparator
     */
    public static Comparator<Item> getInstallTimeComparator(
            final Map<ActivityItem, Long> installTimeMap,
            final Map<Item, ResourceItem> appLabelMap, final boolean reverse) {
        // With no label map, equal install times compare as 0 and keep whatever order a stable
        // sort gives them.
        final Comparator<Item> alphabeticalComparator = appLabelMap != null ? getAlphabeticalComparator(appLabelMap)
                : null;
        return new Comparator<Item>() {
            @Override
            public int compare(Item entry1, Item entry2) {
                // Non-activity items and activity items missing from the map count as install time
                // 0, the oldest, so they sink to the bottom by default.
                long installTime1 = 0;
                if (entry1 instanceof ActivityItem) {
                    Long time1 = installTimeMap.get(entry1);
                    if (time1 != null) {
                        installTime1 = time1;
                    }
                }

                long installTime2 = 0;
                if (entry2 instanceof ActivityItem) {
                    Long time2 = installTimeMap.get(entry2);
                    if (time2 != null) {
                        installTime2 = time2;
                    }
                }

                // Default order is descending by time: install times 200 and 100 return -1,
                // putting the newer item first; reverse flips this.
                if (installTime1 > installTime2) {
                    // Newer apps on top
                    return reverse ? 1 : -1;
                }

                if (installTime1 < installTime2) {
                    // Newer apps on top
                    return reverse ? -1 : 1;
                }

                // If they are the same, return alphabetical
                return alphabeticalComparator != null ? alphabeticalComparator.compare(entry1,
                        entry2) : 0;
            }
        };
    }

    /**
     * Creates a new most used comparator, which is useful for
     * {@link java.util.Collections#sort(List, java.util.Comparator)}. If two
     * items have the same start counter, a secondary alphabetical criterion is
     * used unless appLabelMap is null. The entries in the map must be resource
     * filled.
     *
     * @param startCounterMap The map from a statistics key to its corresponding
     *            statistics item
     * @param appLabelMap A map from a item to its corresponding resource item
     * @return A new most used comparator
     */
    public static Comparator<Item> getMostUsedComparator(
            Map<StatisticsManager.StatisticsKey, StatisticsItem> startCounterMap,
            Map<Item, ResourceItem> appLabelMap) {
        // Passing no install time map makes ties fall back to alphabetical order only.
        return getMostUsedOrInstallTimeComparator(startCounterMap, null /* installTimeMap */,
                appLabelMap);
    }

    /**
     * Creates a new most used comparator, which is useful for
     * {@link java.util.Collections#sort(List, java.util.Comparator)}. If two
     * items have the same start counter, a secondary criterion is used. The
     * secondary criterion is install time, alphabetical (label map) or not
     * specified (installTimeMap and appLabelMap both null).
     * The entries in the map must be resource
     * filled.
     *
     * @param startCounterMap The map from a statistics key to its corresponding
     *            statistics item
     * @param installTimeMap as alternative criterion
     * @param appLabelMap A map from a item to its corresponding resource item
     * @return A new most used or install time comparator
     */
    public static Comparator<Item> getMostUsedOrInstallTimeComparator(
            final Map<StatisticsManager.StatisticsKey, StatisticsItem> startCounterMap,
            final Map<ActivityItem, Long> installTimeMap, final Map<Item, ResourceItem> appLabelMap) {
        // Install time takes precedence over labels as tiebreak and is used reversed, so among
        // equal start counts older installs come first; labels then break equal times.
        final Comparator<Item> comparator = installTimeMap != null ? getInstallTimeComparator(
                installTimeMap, appLabelMap, true) : appLabelMap != null ? getAlphabeticalComparator(appLabelMap)
                : null;
        return new Comparator<Item>() {
            @Override
            public int compare(Item entry1, Item entry2) {
                // Every entry is cast to ActivityItem, so any other item type in the sorted list
                // throws ClassCastException.
                int count1 = StatisticsManager.getStartCount(entry1.getPackageName(),
                        ((ActivityItem)entry1).getName(), entry1.getUser(), startCounterMap);

                int count2 = StatisticsManager.getStartCount(entry2.getPackageName(),
                        ((ActivityItem)entry2).getName(), entry2.getUser(), startCounterMap);

                // Descending by start count: counts 5 and 2 return -1, placing the more-started
                // app first.
                if (count1 > count2) {
                    // Most started apps on top
                    return -1;
                }

                if (count1 < count2) {
                    return 1;
                }

                // If they are the same, fall back to the secondary criterion
                return comparator != null ? comparator.compare(entry1, entry2) : 0;
            }
        };
    }

}

package com.midevo.home.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.model.Model;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.ActivityResource;
import com.midevo.home.presenter.resource.FolderResource;
import com.midevo.home.presenter.resource.ShortcutResource;
import com.midevo.home.search.entry.LocalSearchEntry;
import com.midevo.home.search.entry.SearchEntry;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Class which makes it possible to search for local models.
 */
public final class SearchAdapterHelper {

    /**
     * Keyed by suggestion id. Filled only by storeModels and emptied only by storeModels and
     * clearModel, so ids from a previous call are not valid after the next one.
     */
    private static final SparseArray<LocalSearchEntry> sModelMap = new SparseArray<>();

    private static final Pattern REMOVE_DIACRITICALS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern SPLIT_PATTERN = Pattern.compile("[\\s\\p{javaSpaceChar}-]+");

    /**
     * Stores the labels and icons of the items in the models so that they can be searched.
     * @param resources You have to provide the Resources from a context in order
     *            to store the icon as a BitmapDrawable.
     * @param models You have to provide a map containing the Models as keys and
     *            the bitmask filtering as value.
     */
    public static void storeModels(Resources resources, Map<Model, Integer> models) {
        sModelMap.clear();
        // Shared by every model in this call, so a non-launcher shortcut present in several models
        // is indexed only once. The first model in the map's iteration order wins.
        ArrayList<ShortcutItem> nonLauncherShortcutItems = new ArrayList<ShortcutItem>();
        for (Map.Entry<Model, Integer> entry : models.entrySet()) {
            Model model = entry.getKey();
            int filterBitmask = entry.getValue().intValue();
            storeModel(resources, model, filterBitmask, nonLauncherShortcutItems);
        }
    }

    /**
     * Adds this model's entries on top of those already in sModelMap. The shortcut list is shared
     * across all models in one storeModels call.
     */
    private static void storeModel(Resources resources, Model model, int filterBitmask,
            ArrayList<ShortcutItem> nonLauncherShortcutItems) {
        ArrayList<LocalSearchEntry> searchEntries = new ArrayList<LocalSearchEntry>();

        List<Item> modelItems = model.getItems();

        // Bit 1: activities, bit 2: non-launcher shortcuts, bit 4: folders
        boolean includeActivities = (filterBitmask & 1) != 0;
        boolean includeNonLauncherShortcuts = (filterBitmask & 2) != 0;
        boolean includeFolders = (filterBitmask & 4) != 0;

        for (Item item : modelItems) {
            if (item instanceof FolderItem) {
                FolderItem folder = (FolderItem) item;
                if (includeFolders) {
                    // Suggestion id is this model's running entry count plus one past the highest id
                    // already stored. For example, with stored ids up to 4, this model's third entry
                    // gets 2 + 5 = 7.
                    searchEntries.add(new LocalSearchEntry(searchEntries.size() + nextSuggestionIdBase(), folder, null));
                }
                // Folder contents are walked even when folders themselves are filtered out, so
                // items inside still become searchable.
                List<Item> itemsInFolder = model.getFolderItems(folder);
                if (itemsInFolder != null) {
                    for (Item itemInFolder : itemsInFolder) {
                        addItemToSearchEntriesIfPossible(
                                itemInFolder, folder, includeActivities,
                                includeNonLauncherShortcuts, nonLauncherShortcutItems,
                                searchEntries);
                    }
                }
            } else {
                addItemToSearchEntriesIfPossible(
                        item, null, includeActivities, includeNonLauncherShortcuts,
                        nonLauncherShortcutItems, searchEntries);
            }
        }

        // Entries reach sModelMap only if their resource yields both a label and a bitmap. Entries
        // without one are dropped, even though they already took an id slot above.
        for (LocalSearchEntry searchEntry : searchEntries) {
            if (model.hasResource(searchEntry.getModelItem())) {
                String label = null;
                Bitmap bitmap = null;
                ResourceItem resourceItem = model.getResource(searchEntry.getModelItem());
                if (resourceItem instanceof ActivityResource) {
                    ActivityResource activityResource = (ActivityResource) resourceItem;
                    label = activityResource.getLabel();
                    bitmap = activityResource.getBitmap();
                } else if (resourceItem instanceof FolderResource) {
                    FolderResource folderResource = (FolderResource) resourceItem;
                    label = folderResource.getLabel();
                    bitmap = folderResource.getBitmap();
                } else if (resourceItem instanceof ShortcutResource) {
                    ShortcutResource shortcutResource = (ShortcutResource) resourceItem;
                    label = shortcutResource.getLabel();
                    bitmap = shortcutResource.getBitmap();
                }
                if (label != null && bitmap != null) {
                    searchEntry.setLabel(label);
                    searchEntry.setIcon(new BitmapDrawable(resources, bitmap));
                    sModelMap.put(searchEntry.getSuggestionId(), searchEntry);
                }
            }
        }
    }

    private static void addItemToSearchEntriesIfPossible(
            Item item, FolderItem folder, boolean includeActivities,
            boolean includeNonLauncherShortcuts,
            ArrayList<ShortcutItem> outNonLauncherShortcutItems,
            ArrayList<LocalSearchEntry> outSearchEntries) {

        // Activities are indexed whether they sit at top level or inside a folder. The folder
        // argument records where they were found.
        if (item instanceof ActivityItem && includeActivities) {
            outSearchEntries.add(new LocalSearchEntry(outSearchEntries.size() + nextSuggestionIdBase(), item,
                    folder));
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            // Launcher shortcuts are never indexed here, whatever the bitmask says. contains()
            // relies on ShortcutItem.equals to spot the duplicates.
            if (includeNonLauncherShortcuts && !shortcutItem.isLauncherShortcut()
                    && !outNonLauncherShortcutItems.contains(shortcutItem)) {
                outSearchEntries.add(new LocalSearchEntry(outSearchEntries.size() + nextSuggestionIdBase(), item,
                        folder));
                outNonLauncherShortcutItems.add(shortcutItem);
            }
        }
    }

    private static int nextSuggestionIdBase() {
        int size = sModelMap.size();
        return (size == 0 ? 0 : sModelMap.keyAt(size - 1) + 1);
    }

    public static void clearModel() {
        sModelMap.clear();
    }

    /**
     * Get the item associated with the provided search suggestion id.
     *
     * @param searchSuggestionId The Id of the item you want.
     * @return The Item associated with the id or null if no such item exists.
     */
    public static Item getItem(int searchSuggestionId) {
        LocalSearchEntry searchEntry = sModelMap.get(searchSuggestionId);
        return (searchEntry != null ? searchEntry.getModelItem() : null);
    }

    public static FolderItem getFolderInWhichItemIsLocated(int searchSuggestionId) {
        LocalSearchEntry searchEntry = sModelMap.get(searchSuggestionId);
        return (searchEntry != null ? searchEntry.getAssociatedFolderItem() : null);
    }

    public static boolean containsItem(Item item) {
        return (getSearchEntry(item) != null);
    }

    public static SearchEntry getSearchEntry(Item item) {
        LocalSearchEntry localSearchEntry = null;
        int size = sModelMap.size();
        for (int i = 0; i < size; i++) {
            LocalSearchEntry entry = sModelMap.valueAt(i);
            // Linear scan by equals(), returning the first match or null.
            if (entry.getModelItem().equals(item)) {
                localSearchEntry = entry;
                break;
            }
        }
        return localSearchEntry;
    }

    /**
     * Returns an empty list for a null or empty query. Results are sorted ascending by search
     * priority, then by label using the default-locale collator. TERTIARY strength means case and
     * accent differences still break ties.
     */
    public static ArrayList<LocalSearchEntry> getSearchEntriesFromQuery(String query) {
        ArrayList<LocalSearchEntry> searchEntries;
        if (TextUtils.isEmpty(query)) {
            searchEntries = new ArrayList<LocalSearchEntry>();
        } else {
            searchEntries = new ArrayList<LocalSearchEntry>();
            getSearchEntriesFromQueryFoundInLabelTokens(query, searchEntries);

            if (!searchEntries.isEmpty()) {
                final Collator collator = Collator.getInstance();
                collator.setStrength(Collator.TERTIARY);
                Comparator<LocalSearchEntry> sortComparator = new Comparator<LocalSearchEntry>() {
                    @Override
                    public int compare(LocalSearchEntry searchEntry1, LocalSearchEntry searchEntry2) {
                        int priority1 = searchEntry1.getSearchPriority();
                        int priority2 = searchEntry2.getSearchPriority();
                        return (priority1 > priority2 ?
                                1 :
                                (priority2 > priority1 ?
                                        -1 :
                                        collator.compare(searchEntry1.getLabel(), searchEntry2.getLabel())));
                    }
                };

                Collections.sort(searchEntries, sortComparator);
            }
        }
        return searchEntries;
    }

    // Note that query may not be empty or null
    private static void getSearchEntriesFromQueryFoundInLabelTokens(
            String query, ArrayList<LocalSearchEntry> outSearchEntries) {

        int numberOfSearchEntries = sModelMap.size();
        String normalizedQuery = normalizeString(query);
        String normalizedQueryNoDiacriticals = removeDiacriticals(normalizedQuery);

        for (int searchEntryIndex = 0; searchEntryIndex < numberOfSearchEntries; searchEntryIndex++) {
            LocalSearchEntry searchEntry = sModelMap.valueAt(searchEntryIndex);

            String normalizedLabel = normalizeString(searchEntry.getLabel());
            String normalizedLabelNoDiacriticals = removeDiacriticals(normalizedLabel);

            boolean match = false;

            // Check if the label starts with the query
            if (normalizedLabel.startsWith(normalizedQuery)) {
                // The priority is stored on the shared entry, so it is overwritten by each query.
                searchEntry.setSearchPriority(0);
                match = true;
            }

            // Check if the label without diacriticals starts with the query without diacriticals.
            // This is done to make it possible to e.g. search for "Foo" when it's written on the app as "Fóo".
            if (!match && normalizedLabelNoDiacriticals.startsWith(normalizedQueryNoDiacriticals)) {
                searchEntry.setSearchPriority(1);
                match = true;
            }

            if (!match) {
                // Try to match the start of the tokens of the label with the query,
                // either directly or after removing diacriticals.
                // First token is skipped since it has already been checked above.
                String[] tokens = SPLIT_PATTERN.split(normalizedLabel);
                String[] tokensNoDiacriticals = SPLIT_PATTERN.split(normalizedLabelNoDiacriticals);
                // The two token arrays can differ in length if removing marks changes splitting.
                // Only indices present in both are compared.
                int numberOfTokens = Math.min(tokens.length, tokensNoDiacriticals.length);
                int searchPriority = 2;
                for (int tokenIndex = 1; tokenIndex < numberOfTokens; tokenIndex++) {
                    // Check if the token directly matches the query
                    if (tokens[tokenIndex].startsWith(normalizedQuery)) {
                        searchEntry.setSearchPriority(searchPriority);
                        match = true;
                    }
                    searchPriority++;

                    // Check if the token matches the query after diacriticals have been removed from both
                    if (!match && tokensNoDiacriticals[tokenIndex].startsWith(normalizedQueryNoDiacriticals)) {
                        searchEntry.setSearchPriority(searchPriority);
                        match = true;
                    }
                    searchPriority++;

                    if (match) {
                        break;
                    }
                }
            }

            if (match) {
                outSearchEntries.add(searchEntry);
            }
        }
    }

    private static String normalizeString(String inputStr) {
        if (inputStr == null) {
            inputStr = "";
        }
        // NFD splits accented letters into a base letter plus combining marks. removeDiacriticals
        // relies on this to strip the marks. A null input is treated as an empty label.
        String normalizedStr = Normalizer.normalize(inputStr, Normalizer.Form.NFD);
        return normalizedStr.toLowerCase();
    }

    private static String removeDiacriticals(String inputStr) {
        if (inputStr == null) {
            inputStr = "";
        }
        // Removes only marks in the Combining Diacritical Marks block.
        return REMOVE_DIACRITICALS_PATTERN.matcher(inputStr).replaceAll("");
    }
}

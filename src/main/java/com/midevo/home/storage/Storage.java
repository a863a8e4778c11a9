package com.midevo.home.storage;

import android.os.UserHandle;

import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.statistics.StatisticsItem;

import java.util.List;
import java.util.Map;

/**
 * Indicates ability to store various data for later retrieval.
 */
public interface Storage {

    /**
     * Checks whether Storage was able to create a new database with no data,
     * indicating that it is a first run or the data was reset.
     */
    boolean isNewDatabase();

    /**
     * Insert a list of items
     *
     * @param pageViewName
     *            Name of {@link android.view.ViewGroup} to connect to
     * @param items
     *            List of items to be added
     */
    void insertPageViewItems(String pageViewName, List<Item> items);

    /**
     * Retrieves a list of {@link Item}s for given {@link android.view.ViewGroup}
     *
     * @param pageViewName
     *            of the ViewGroup
     */
    List<Item> getPageViewItems(String pageViewName);

    /**
     * syncs the items in the parentView
     *
     * @param pageViewName
     *            of the ViewGroup
     */
    void syncPageViewItems(String pageViewName, List<Item> oldItems, List<Item> newItems);

    /**
     * Delete an item.
     *
     * @param item
     *            Item to delete.
     */
    int deletePageViewItem(Item item);

    /**
     * Insert the specified list of items into a folder.
     */
    void insertFolderItems(FolderItem folderItem, List<Item> items);

    /**
     * Retrieve the items which are part of the specified folder
     */
    List<Item> getFolderItems(FolderItem folderItem);

    /**
     * Delete the folder and it's children
     */
    void deleteFolderItem(Item item);

    /**
     * Update all the items specified in the list
     */
    int updateFolderItems(List<Item> items);

    /**
     * Gives the statistics of all stored applications.
     *
     * @return a list of statistics items.
     */
    List<StatisticsItem> getApplicationStatistics();

    /**
     * Inserts a new StatisticsItem into the {@link android.database.sqlite.SQLiteDatabase}
     *
     * @param item
     *            The statistics item to be added.
     */
    long insertStatisticsItem(StatisticsItem item);

    /**
     * Delete a statistics item from database
     *
     * @param item
     *            Statistics item to delete.
     */
    void deleteStatisticsItem(StatisticsItem item);

    /**
     * Delete statistics entry from database
     */
    void deleteStatistics(String packageName, UserHandle userHandle);

    /**
     * Update the selected item in the database
     */

    int updateItem(Item item);

    /**
     * Gets all the badges in the database.
     *
     * @return A map of the items with badges installed and their corresponding badge ids.
     */
    Map<Item, String> getBadges();

    /**
     * Inserts or updates a badge to the database.
     *
     * @param name
     *            The name of the component to insert a badge for.
     * @param packageName
     *            The name of the package to insert a badge for.
     * @param badge
     *            The badge to be added to the database.
     */
    void insertBadge(String name, String packageName, String badge, UserHandle userHandle);

    /**
     * Deletes a badge from the database.
     *
     * @param name
     *            The name of the component to remove a badge for.
     * @param packageName
     *            The name of the package to remove a badge for.
     * @param userHandle
     *            The user the badge belongs to.
     */
    int deleteBadge(String name, String packageName, UserHandle userHandle);

    /**
     * Inserts a list of badges to the database in one transaction.
     *
     * @param badges
     *            The badges to be added to the database.
     */
    void insertBadges(List<BadgeData> badges);

    /**
     * Returns a list of popular genres.
     *
     * @return A String list with genres.
     */
    List<String> getPopularGenres();

    /**
     * Registers a click for the given genre.
     *
     * @param genre
     *            The genre to add
     */
    void updateGenre(String genre);

    /**
     * Clears stored data for the given tag.
     */
    void clear(String tag);
}

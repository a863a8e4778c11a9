package com.midevo.home.data;

import android.os.Handler;

import java.util.List;

/**
 * Class responsible for creating new {@link Item} instances for the
 * {@link ItemProvider}.
 *
 * @see ItemProvider
 */
public interface ItemCreator {

    /**
     * Receives the outcome of addItemToFolder, createFolder, copy and create through the Handler
     * passed with each request. The boolean those methods return only reports whether the request
     * was accepted. The created item or the failure status arrives here.
     */
    public interface ResultListener {
        void onResult(Item item);

        /**
         * The status values are defined by the ItemCreator implementation.
         */
        void onFailure(int status);

    }

    /**
     * Creates an item from the input item.
     *
     * @param item The item.
     * @return The created item.
     */
    Item createItem(Item item);

    /**
     * Create a list of items synchronously from the list of input items.
     *
     * @param allItems All items.
     * @return The created items.
     */
    List<Item> createItemsSync(List<Item> allItems);

    /**
     * Destroy an item.
     *
     * @param item The input item.
     */
    void destroyItem(Item item);

    /**
     * Add the newly created item (typically via one of the create methods) to the parent item.
     *
     * @param item The newly created item.
     * @param parent The parent item.
     * @param listener An optional listener.
     * @param executionHandler The handler to use for the callback.
     * @see #createFolder(List, ResultListener, Handler)
     * @see #copy(Item, ResultListener, Handler)
     */
    boolean addItemToFolder(Item item, Item parent, ResultListener listener,
            Handler executionHandler);

    /**
     * Creates a new folder.
     *
     * @param items the list of items which should be added as children of the new folder.
     * @param listener listener which will be informed about the result. May be {@code null}.
     * @param executionHandler The handler to use for the callback.
     * @return whether the folder creation was successful or not.
     * @see #addItemToFolder(Item, Item, ResultListener, Handler)
     */
    boolean createFolder(List<Item> items, ResultListener listener, Handler executionHandler);

    /**
     * Create a copy of the given {@link Item}.
     *
     * @param item The item which should be replicated.
     * @param listener A ResultListener.
     * @param executionHandler The handler to use for the callback.
     * @return whether the copy was started successfully or not.
     * @see #addItemToFolder(Item, Item, ResultListener, Handler)
     */
    boolean copy(Item item, ResultListener listener, Handler executionHandler);

    /**
     * Create a new Item from a pre-existing item.
     *
     * @param item The item used to initialize the new Item.
     * @return whether the creation was started successfully or not.
     */
    boolean create(Item item, ResultListener listener, Handler executionHandler);
}

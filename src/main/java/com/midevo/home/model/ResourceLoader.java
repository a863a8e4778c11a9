package com.midevo.home.model;

import android.content.Context;

import com.midevo.home.data.Item;

/**
 * Builds, updates and releases the ResourceItem for one Item class. ResourceHandler calls it from
 * its worker thread and from callers' threads.
 */
public interface ResourceLoader {
    /**
     * Gets the resources associated with a particular Item. Should be called in another thread than
     * the UI thread as this method could take some time to execute.
     *
     * @param context the application context.
     * @param item the item that the associated resources shall be fetched for.
     * @param preLoader access to the cached resources.
     * @return an object containing the resources of an item, or null if there are no resources.
     */
    public ResourceItem getResource(Context context, Item item,
            final ResourcePreloader preLoader);

    /**
     * Required method that the ResourceHandler shall use to get a default icon when it e.g. cannot
     * find the associated resources of an item.
     *
     * @param context the applications context.
     * @param item the item to use when generating the ResourceItem
     * @return an object containing the fallback icon associated with the input Item instance, if there
     *         are no resources we return null.
     */
    public ResourceItem getDefaultResource(Context context, Item item);

    /**
     * Releases the associated resource for a {@link Item}.
     *
     * @param delete if the item resource shall also be deleted (example when the item is uninstalled)
     * @param source the {@link Item} that   shall be looked up in order to determine what
     *            resources shall be released.
     * @param resourceItem represents the generated resource of the related item
     * @param preload the current preloader
     * @return true if the release was performed.
     */
    public boolean releaseResource(boolean delete, Item source, ResourceItem resourceItem,
            ResourcePreloader preload);

    /**
     * This method shall return the Id of the loader instance. This identifier will be used by the
     * ResourceHandler to make sure that it e.g. invalidates resources of the correct loader when
     * {@link ResourceHandler#releaseAllResourcesForLoader(int)} is called.
     *
     * @return the loader id.
     */
    public int getLoaderId();

    /**
     * Method that is called when the ResourceLoader instance is no longer needed, to let it clean up.
     */
    public void onDestroy();

    /**
     * Called to update the ResourceItem for the Item.
     *
     * @param context the applications context.
     * @param item the item to be updated.
     * @param resourceItem the item's current resource item.
     * @return the updated resource.
     */
    public ResourceItem updateResource(Context context, Item item,
            ResourceItem resourceItem);

    /**
     * Deletes a resource, typically called by items.
     *
     * @param item the item to be deleted
     * @param currentResource the current resource of the item, this resource will be deleted
     * @param preloader access to resource interface
     * @return returns whether the resource was deleted or not
     */
    boolean deleteResource(Item item, ResourceItem currentResource, ResourcePreloader preloader);

    /**
     * Used to notify a resource item when it is determined a resource is no longer available.
     *
     * @param unavailableItem the item to notify
     */
    void resourceUnavailable(ResourceItem unavailableItem);
}

package com.midevo.home.model;

import com.midevo.home.data.Item;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The ResourceLoaderFactory maps {@link ResourceLoader}s against an {@link Item} class (which is
 * what subclasses of {@link Item} return as the result of a <code>getClass()</code> method).
 *
 * The ResourceLoaderFactory is also a singleton class.
 */
public final class ResourceLoaderFactory {

    /**
     * Created lazily in the synchronized getFactory, so only one instance is ever made.
     */
    private static ResourceLoaderFactory sFactory = null;

    /**
     * Holds the {@link Item} classes and associated {@link ResourceLoader}s. No duplicate keys are
     * allowed.
     */
    private final ConcurrentHashMap<Class<? extends Item>, ResourceLoader> mLoaders;

    private ResourceLoaderFactory() {
        mLoaders = new ConcurrentHashMap<Class<? extends Item>, ResourceLoader>();
    }

    /**
     * Gets the singleton instance used to access the loaders.
     *
     * @return the singleton instance of the factory
     */
    public static synchronized ResourceLoaderFactory getFactory() {
        if (sFactory == null) {
            sFactory = new ResourceLoaderFactory();
        }
        return sFactory;
    }

    /**
     * Registers a {@link ResourceLoader} for a particular {@link Item}.
     *
     * @param itemClass the class of the {@link Item} to register the {@link ResourceLoader} for
     * @param resourceLoader the {@link ResourceLoader} to register.
     */
    public void registerLoader(Class<? extends Item> itemClass, ResourceLoader resourceLoader) {
        // Replacing a loader destroys the old one, but cache entries still carry its id. Those
        // entries are released through whichever loader now reports that id.
        ResourceLoader old = mLoaders.put(itemClass, resourceLoader);
        if (old != null) {
            old.onDestroy();
        }
    }

    /**
     * Unregisters a {@link ResourceLoader} for a particular {@link Item}.
     *
     * @param itemClass the class of the model data to unregister the {@link ResourceLoader} for
     */
    public void unregisterLoader(Class<? extends Item> itemClass) {

        ResourceLoader removedLoader = mLoaders.remove(itemClass);

        if (removedLoader != null) {
            removedLoader.onDestroy();
        }
    }

    /**
     * Unregisters all {@link ResourceLoader}s. The map holding the {@link ResourceLoader}s will be
     * cleared.
     *
     */
    public void unregisterAllLoaders() {

        // Loaders registered during this loop may be cleared below without onDestroy being called.
        for (ResourceLoader loader : mLoaders.values()) {
            loader.onDestroy();
        }

        mLoaders.clear();
    }

    /**
     * Retrieves the {@link ResourceLoader} associated with a particular {@link Item} class.
     *
     * @param itemClass the class of the {@link Item} to get the {@link ResourceLoader} for
     * @return the {@link ResourceLoader} for an {@link Item} defined by <code>itemClass</code> if applicable, otherwise
     *         <code>null</code>.
     */
    public ResourceLoader getResourceLoader(Class<? extends Item> itemClass) {
        return mLoaders.get(itemClass);
    }

    /**
     * Retrieves the {@link ResourceLoader} associated with a particular loader id.
     *
     * @param loaderId the id of the loader to get the {@link ResourceLoader} for
     * @return the {@link ResourceLoader} with the given id if applicable, otherwise
     *         <code>null</code>.
     */
    public ResourceLoader getResourceLoader(int loaderId) {
        // Linear scan over all loaders on each call. If two loaders share an id, the one found
        // first in ConcurrentHashMap's unspecified order is returned.
        for (ResourceLoader loader : mLoaders.values()) {
            if (loader.getLoaderId() == loaderId) {
                return loader;
            }
        }
        return null;
    }
}

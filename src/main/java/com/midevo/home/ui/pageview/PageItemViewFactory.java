/*
 * Keeps one process-wide registry that maps item classes to creators. View creation, view updates,
 * configuration changes and teardown are routed to the creator registered for each item's exact
 * runtime class. A creator is destroyed when it is replaced, unregistered or cleared.
 */
package com.midevo.home.ui.pageview;

import android.util.ArrayMap;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.Item;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.resources.ResourceManager;

import java.util.Map;

public final class PageItemViewFactory {

    public interface ItemViewCreator {
        PageItemView createPageItemView(Item item, ResourceItem resourceItem,
                Scene scene, PageItemViewListener listener);

        void updatePageItemView(PageItemView itemView,
                Item item, ResourceItem resourceItem);

        void updateConfiguration(ResourceManager resourceManager);

        void onDestroy();
    }

    /**
     * Created on first use by getFactory.
     */
    private static PageItemViewFactory sFactory = null;

    /**
     * Lookups use item.getClass(), so a creator registered for a base class does not serve its
     * subclasses.
     */
    private final Map<Class<? extends Item>, ItemViewCreator> mCreators = new ArrayMap<>();

    private PageItemViewFactory() {
    }

    public static PageItemViewFactory getFactory() {
        if (sFactory == null) {
            sFactory = new PageItemViewFactory();
        }
        return sFactory;
    }

    public void registerItemViewCreator(Class<? extends Item> itemType,
            ItemViewCreator detailsViewCreator) {
        // Registering again for the same type replaces the previous creator, which is destroyed.
        ItemViewCreator oldItemViewCreator = mCreators.put(itemType, detailsViewCreator);
        if (oldItemViewCreator != null) {
            oldItemViewCreator.onDestroy();
        }
    }

    public void unregisterItemViewCreator(Class<? extends Item> itemType) {
        ItemViewCreator itemViewCreator = mCreators.remove(itemType);
        if (itemViewCreator != null) {
            itemViewCreator.onDestroy();
        }
    }

    public void unregisterAllItemViewCreators() {
        // Each creator is destroyed before the map is emptied.
        for (ItemViewCreator iv : mCreators.values()) {
            iv.onDestroy();
        }
        mCreators.clear();
    }

    /**
     * @param item
     *            instance of the model
     * @return new PageItemView instance for the UI, or null if no creator is registered
     */
    public PageItemView createPageItemView(Item item,
            ResourceItem resourceItem, Scene scene, PageItemViewListener listener) {
        // When no creator is registered for this class, null is returned and the caller gets no
        // view.
        ItemViewCreator creator = mCreators.get(item.getClass());
        if (creator != null) {
            return creator.createPageItemView(item, resourceItem, scene, listener);
        }
        return null;
    }

    /**
     * @param view
     *            instance to be updated
     * @param item
     *            instance of the model
     */
    public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        // Items without a registered creator are left unchanged.
        ItemViewCreator creator = mCreators.get(item.getClass());
        if (creator != null) {
            creator.updatePageItemView(view, item, resourceItem);
        }
    }

    public void updateConfiguration(ResourceManager resourceManager) {
        for (ItemViewCreator creator : mCreators.values()) {
            creator.updateConfiguration(resourceManager);
        }
    }
}

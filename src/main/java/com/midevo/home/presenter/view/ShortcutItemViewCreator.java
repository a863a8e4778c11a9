/*
 * Creates and refreshes shortcut icon views. Each view gets the resource's bitmap and badge label,
 * then the base class's shared icon, label, styling and unavailability handling, with the package
 * handler deciding availability.
 */
package com.midevo.home.presenter.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.Item;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.ShortcutResource;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;

public class ShortcutItemViewCreator extends ItemViewCreatorBase {

    private final PackageHandler mPackageHandler;

    public ShortcutItemViewCreator(ResourceManager resources, PackageHandler packageHandler, UserSettings userSettings) {
        super(resources, userSettings);
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene, PageItemViewListener listener) {
        ShortcutItemView itemView = null;
        if (resourceItem != null) {
            itemView = new ShortcutItemView(scene, item, includedLabel(item), listener);
            updatePageItemView(itemView, item, resourceItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem) {
        // Null arguments are logged and ignored. The casts below require the resource to be a
        // ShortcutResource and the view an IconLabelView, otherwise a ClassCastException follows.
        if (pageItemView == null || resourceItem == null) {
            Log.e("ShortcutItemViewCreator", "Updating ShortcutItemView " + pageItemView + " with resource item " + resourceItem + " failed");
            return;
        }

        ShortcutResource res = (ShortcutResource) resourceItem;
        IconLabelView iconLabelView = (IconLabelView) pageItemView;
        Bitmap decoratedIconBitmap = res.getBitmap();
        iconLabelView.setBadge(res.getBadgeLabel());
        updateIconLabelView(iconLabelView, item, resourceItem, decoratedIconBitmap);
        // Runs after updateIconLabelView, and the item's page view name must be non-null because
        // updateViewParameters switches on it.
        updateViewParameters(item.getPageViewName(), iconLabelView);
        updateViewUnavailabilityBadge(iconLabelView, item, mPackageHandler);
    }
}

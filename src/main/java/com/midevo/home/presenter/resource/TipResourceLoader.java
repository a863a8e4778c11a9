/*
 * Produces tip resources whose text comes only from two string resources, so the item is ignored
 * and the real and placeholder resources are built the same way. Each call creates a new
 * TipResource. The loader keeps no state and registers no listener, so onDestroy has nothing to
 * undo.
 */
package com.midevo.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;

import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.ResourceLoader;
import com.midevo.home.model.ResourcePreloader;

public class TipResourceLoader implements ResourceLoader {

    @Override
    public void onDestroy() {
        // NOP
    }

    @Override
    public ResourceItem getResource(final Context context, final Item item,
            final ResourcePreloader preLoader) {
        return createResource(context);
    }

    @Override
    public ResourceItem updateResource(final Context context, final Item item,
            final ResourceItem oldResource) {
        // Tip text never changes, so the existing resource is returned as is.
        return oldResource;
    }

    @Override
    public ResourceItem getDefaultResource(final Context context, final Item item) {
        return createResource(context);
    }

    private ResourceItem createResource(final Context context) {
        Resources res = context.getResources();
        final String titleLabel = res.getString(R.string.popup_hint_title);
        final String infoLabel = res.getString(R.string.popup_hint_description);
        return new TipResource(titleLabel, infoLabel);
    }

    @Override
    public boolean releaseResource(final boolean fromCache, final Item item,
            final ResourceItem resource, final ResourcePreloader preLoader) {
        // Nothing is held per tip, so release always reports true.
        return true;
    }

    @Override
    public boolean deleteResource(final Item item, final ResourceItem resource,
            final ResourcePreloader preLoader) {
        // Deletion likewise frees nothing and always reports true.
        return true;
    }

    @Override
    public void resourceUnavailable(final ResourceItem resourceItem) {
        // Not supported by hint item.
    }

    @Override
    public int getLoaderId() {
        return R.id.tip_resource_loader_id;
    }
}

package com.midevo.home.model;

import android.os.Handler;

import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.ui.widget.HomeAdvWidget;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;

import java.util.UUID;

/**
 * On load, builds a fresh advanced-widget item that keeps the location, page view name and
 * customization of the requested item.
 */
class ItemCreatorImpl$2 implements HomeAdvWidgetManager.OnLoadListener {
    final ItemCreatorImpl mItemCreator;

    final Handler mHandler;

    final Item mItem;

    final ItemCreator.ResultListener mListener;

    ItemCreatorImpl$2(ItemCreatorImpl itemCreator, Item item, Handler handler,
            ItemCreator.ResultListener resultListener) {
        mItemCreator = itemCreator;
        mItem = item;
        mHandler = handler;
        mListener = resultListener;
    }

    @Override
    public void onAdvWidgetLoaded(HomeAdvWidget homeAdvWidget) {
        // Assumes the requested item is an AdvWidgetItem; otherwise the customization cast throws.
        AdvWidgetItem advWidgetItem = new AdvWidgetItem(homeAdvWidget.getPackageName(),
                homeAdvWidget.getClassName(), homeAdvWidget.getId(),
                ((AdvWidgetItem)mItem).getCustomization());

        // The location is copied so that the new item and the request never share one location
        // object.
        ItemLocation itemLocation = ItemLocation.copy(mItem.getLocation());
        advWidgetItem.setLocation(itemLocation);
        advWidgetItem.setPageViewName(mItem.getPageViewName());

        mItemCreator.notifyListener(mHandler, mListener, advWidgetItem);
    }

    @Override
    public void onAdvWidgetLoadingFailed(String packageName, String className, UUID uuid) {
        // Normal failure passes a message resource id; the silent variant below passes 0 instead.
        mItemCreator.notifyFailure(mHandler, mListener, 2131230868);
    }

    @Override
    public void onAdvWidgetLoadingFailedSilent(String packageName, String className, UUID uuid) {
        mItemCreator.notifyFailure(mHandler, mListener, 0);
    }

}

package com.midevo.home.model;

import android.content.ComponentName;
import android.os.Handler;
import android.os.UserHandle;

import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.ui.widget.HomeAppWidgetManager;

/**
 * On registration, wraps the new app widget id in a widget item at the requested item's location
 * and page view.
 */
class ItemCreatorImpl$3 implements HomeAppWidgetManager.AppWidgetRegisteredCallback {
    final ItemCreatorImpl mItemCreator;

    final String mClassName;

    final Handler mHandler;

    final Item mItem;

    final ItemCreator.ResultListener mListener;

    final String mPackageName;

    final UserHandle mUser;

    ItemCreatorImpl$3(ItemCreatorImpl itemCreator, String packageName, String className,
            UserHandle userHandle, Item item, Handler handler,
            ItemCreator.ResultListener resultListener) {
        mItemCreator = itemCreator;
        mPackageName = packageName;
        mClassName = className;
        mUser = userHandle;
        mItem = item;
        mHandler = handler;
        mListener = resultListener;
    }

    @Override
    public void onAppWidgetRegistered(ComponentName componentName, int appWidgetId) {
        WidgetItem widgetItem = new WidgetItem(appWidgetId, mPackageName, mClassName, mUser);

        // Copying the location prevents later moves of one item from changing the other.
        ItemLocation itemLocation = ItemLocation.copy(mItem.getLocation());
        widgetItem.setLocation(itemLocation);
        widgetItem.setPageViewName(mItem.getPageViewName());

        mItemCreator.notifyListener(mHandler, mListener, widgetItem);
    }

    @Override
    public void onAppWidgetRegistrationFailed(boolean userInterrupted) {
        // A user-cancelled registration passes resource id 0; any other failure passes a message
        // resource id.
        int resourceId = userInterrupted ? 0 : 2131230870;

        mItemCreator.notifyFailure(mHandler, mListener, resourceId);
    }

}

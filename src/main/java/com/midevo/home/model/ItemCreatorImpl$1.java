package com.midevo.home.model;

import android.os.Handler;

import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.shortcut.ShortcutManager;

/**
 * Converts shortcut creation results into item creator notifications on the given handler.
 */
class ItemCreatorImpl$1 implements ShortcutManager.OnShortcutCreatedListener {
    final ItemCreatorImpl mItemCreator;

    final Handler mHandler;

    final ItemCreator.ResultListener mListener;

    ItemCreatorImpl$1(ItemCreatorImpl itemCreator, Handler handler,
            ItemCreator.ResultListener resultListener) {
        mItemCreator = itemCreator;
        mHandler = handler;
        mListener = resultListener;
    }

    @Override
    public void onShortcutCreated(ShortcutItem shortcutItem) {
        // A null shortcut counts as failure; 0 is passed as the resource id, the same value the
        // other failure path uses.
        if (shortcutItem != null) {
            mItemCreator.notifyListener(mHandler, mListener, shortcutItem);
        } else {
            mItemCreator.notifyFailure(mHandler, mListener, 0);
        }
    }

    @Override
    public void onShortcutFailed() {
        mItemCreator.notifyFailure(mHandler, mListener, 0);
    }

}

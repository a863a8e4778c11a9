/*
 * Supplies the single page of items shown in an open folder, keeping mFolderItems as a copy of the
 * model's list that is rebuilt on model notifications. During a drag it tracks two indexes:
 * mOriginalPosition, the slot the item came from, which shows a blank hint view, and
 * mHolePosition, where the item would land. getPosition shifts displayed positions around both,
 * and dropItem applies the move. It also tells FolderDataObservers about name changes and too few
 * items, and redraws when the desktop icon size changes.
 */
package com.midevo.home.folder;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;

import com.midevo.flix.components.Scene;
import com.midevo.home.ItemViewOptionChecker;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.model.Model;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.PageViewBaseAdapter;
import com.midevo.home.presenter.view.IconLabelView;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.pageview.PageLocation;
import com.midevo.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class OpenFolderAdapter extends PageViewBaseAdapter
        implements FolderManager.FolderChangeListener {

    /**
     * Told when the folder drops below the model's minimum item count and when its name changes.
     */
    public interface FolderDataObserver {
        void onBelowMinimumNumberOfFolderItems();
        void onFolderNameChanged(String newName);
    }

    private final Scene mScene;
    /**
     * Local copy of the model items in display order; dropItem reorders this list directly.
     */
    private final ArrayList<Item> mFolderItems = new ArrayList<Item>();
    private final OpenFolderModel mModel;
    private final ArrayList<FolderDataObserver> mFolderDataObservers =
            new ArrayList<FolderDataObserver>();

    private final PageItemViewFactory mViewFactory;
    private final PageItemViewListener mPageItemViewListener;

    /**
     * Index where a dragged item would be inserted, or -1 when there is no hole.
     */
    private int mHolePosition = -1;
    /**
     * Index the dragged item was picked up from, or -1 when nothing is picked up.
     */
    private int mOriginalPosition = -1;

    /**
     * Blank icon view with an empty label that stands in for the picked-up item at its original
     * slot.
     */
    private PageItemView mOpenFolderHintView;

    private final UserSettings mUserSettings;
    private final UserSettings.UserSettingsListener mUserSettingsListener;
    /**
     * Desktop icon size plus 2, recomputed when the setting changes; a size of 48 gives 50.
     */
    private int mMaxIconSize;

    /**
     * Chosen once in the constructor: the house color when all first-skin folder drawables are
     * present, the default color otherwise.
     */
    private final int mItemTextColor;

    public OpenFolderAdapter(Scene scene, OpenFolderModel model,
            PageItemViewListener pageItemViewListener, Resources res, UserSettings userSettings) {
        mScene = scene;
        mModel = model;
        mFolderItems.addAll(model.getItems());
        mViewFactory = PageItemViewFactory.getFactory();
        mPageItemViewListener = pageItemViewListener;
        // Registers for model changes, so the onModel callbacks below keep mFolderItems in step
        // with the model.
        mModel.addModelObserver(this);
        mMaxIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON) + 2;
        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                mMaxIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON) + 2;
                notifyContentChanged();
            }

        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
        if (FolderUtil.hasAllFolderResourcesVersion1(res)) {
            mItemTextColor = res.getColor(R.color.open_folder_item_text_color_house);
        } else {
            mItemTextColor = res.getColor(R.color.open_folder_item_text_color);
        }
        mOpenFolderHintView = new IconLabelView(scene, null, null, "", false, 1,
                pageItemViewListener);
        // new Handler() binds to the constructing thread's Looper, so the adapter must be created
        // on a thread that has one.
        mModel.addFolderChangeListener(this, new Handler());
    }

    public void onDestroy() {
        mModel.removeModelObserver(this);
        mModel.removeFolderChangeListener(this);
        mOpenFolderHintView = null;
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    /**
     * Replaces the items for a newly opened folder and clears any leftover drag state.
     */
    public void initialize(List<Item> items) {
        mFolderItems.clear();
        mFolderItems.addAll(items);
        mHolePosition = -1;
        mOriginalPosition = -1;
    }

    @Override
    public PageItemView getItemView(int itemIndex) {
        // The index must lie within mFolderItems, otherwise ArrayList throws; a null entry gives a
        // null view.
        Item item = mFolderItems.get(itemIndex);
        PageItemView itemView;
        if (item == null) {
            itemView = null;
        } else {
            // The original slot of a drag reuses the shared hint view instead of a fresh view for
            // the item.
            if (mOriginalPosition == itemIndex) {
                itemView = mOpenFolderHintView;
            } else {
                ResourceItem resource = mModel.getResource(item);
                itemView = mViewFactory.createPageItemView(item, resource, mScene,
                        mPageItemViewListener);
            }
            if (itemView instanceof IconLabelView) {
                IconLabelView labelView = (IconLabelView) itemView;
                labelView.setCenterVertically(true);
                labelView.setMaxIconSize(mMaxIconSize);
                labelView.setTextColor(mItemTextColor);
                // Open folder labels get vertical centering, the size cap, the folder text color
                // and no text shadow.
                labelView.setTextShadowLayer(0, 0, 0, Color.TRANSPARENT);
            }
            // In uninstall mode the delete badge replaces any unavailable badge.
            if (itemView != null && isUninstallOptionEnabled(item)) {
                itemView.removeUnavailableBadge();
                itemView.addDeleteBadge();
            }
        }
        return itemView;
    }

    @Override
    public void updateItemView(PageItemView view, int itemIndex) {
        Item item = mFolderItems.get(itemIndex);
        // The original slot keeps the hint view's blank content, so it is not refreshed from the
        // model.
        if (mOriginalPosition != itemIndex) {
            ResourceItem resource = mModel.getResource(item);
            mViewFactory.updatePageItemView(view, item, resource);
        }
        view.setVisible(!isItemPickedUp(item));
        if (isUninstallOptionEnabled(item)) {
            view.removeUnavailableBadge();
            view.addDeleteBadge();
        } else {
            // Removing the delete badge here clears it once uninstall mode is turned off.
            view.removeDeleteBadge();
        }
    }

    @Override
    public int getItemCount() {
        return mFolderItems.size();

    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public int getMinimumNumberOfPages() {
        return 1;
    }

    @Override
    public int getMaximumNumberOfPages() {
        return 1;
    }

    /**
     * Views are created on each call and not pooled, so there is nothing to release.
     */
    @Override
    public void releaseView(PageItemView view) {
        // NOP
    }

    @Override
    public boolean isPageEmpty(int page) {
        return mModel.isPageEmpty(page);
    }

    @Override
    public void getLocation(int itemIndex, PageLocation location) {
        // NOP
    }

    /**
     * Returns an item's stored position adjusted for a drag: items after the original slot move
     * back one, and items from the hole on move forward one. With original 2 and hole 4, index 3
     * shows at position 2 and index 5 stays at 5; with no pickup and hole 1, index 1 moves to 2.
     * An index at or past the item count gives -1.
     */
    public int getPosition(int itemIndex) {
        int pos = -1;
        if (itemIndex < mFolderItems.size()) {
            pos = mFolderItems.get(itemIndex).getLocation().position;
            // Check now for transforms
            if (mOriginalPosition >= 0 && itemIndex > mOriginalPosition) {
                --pos;
                if (mHolePosition >= 0 && itemIndex > mHolePosition) {
                    ++pos;
                }
            } else if (mHolePosition >= 0 && itemIndex >= mHolePosition) {
                ++pos;
            }
        }
        return pos;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    @Override
    public int getHomePage() {
        return 0;
    }

    @Override
    public int[] getPages() {
        return new int[] {
                0
        };
    }

    @Override
    public long getItemId(int itemIndex) {
        Item i = mFolderItems.get(itemIndex);
        return i.getUniqueId();
    }

    @Override
    public int getIndex(long uniqueId) {
        int index = -1;
        for (Item i : mFolderItems) {
            long currentId = i.getUniqueId();
            if (currentId == uniqueId) {
                index = mFolderItems.indexOf(i);
                break;
            }
        }
        return index;
    }

    /**
     * Renumbers every item to page 0 and its list index, closing gaps, and returns a new list
     * holding the same Item objects.
     */
    public List<Item> removeHoles() {
        ArrayList<Item> allItems = new ArrayList<Item>(mFolderItems);
        for (int itemIndex = 0; itemIndex < allItems.size(); itemIndex++) {
            Item item = mFolderItems.get(itemIndex);
            item.getLocation().page = 0;
            item.getLocation().position = itemIndex;
        }
        return allItems;
    }

    /**
     * The moved item is not used; the page view is notified only when the hole actually changed.
     */
    public void makeRoom(int itemIndex, Item moved) {
        if (setHole(itemIndex)) {
            notifyPageItemOrderChanged();
        }
    }

    /**
     * Bounds the requested hole with the item count as the upper limit, so one slot past the last
     * item is allowed; returns true only when the stored hole changes.
     */
    public boolean setHole(int hole) {
        boolean isChanged = false;
        int clampedHole = MathUtil.clamp(hole, 0, mFolderItems.size());
        if (clampedHole != mHolePosition) {
            mHolePosition = clampedHole;
            isChanged = true;
        }
        return isChanged;
    }

    public int getHolePosition() {
        return mHolePosition;
    }

    public boolean hasHole() {
        return mHolePosition != -1;
    }

    /**
     * The item's stored position becomes both the hole and the original slot, so that position is
     * used as a list index.
     */
    public void pickup(Item item) {
        mHolePosition = item.getLocation().position;
        mOriginalPosition = mHolePosition;
        notifyContentChanged();
    }

    public void clearPickup() {
        mHolePosition = -1;
        mOriginalPosition = -1;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        // Matches by stored position, not by identity, and is true only while a hole exists.
        return hasHole() && item.getLocation().position == mOriginalPosition;
    }

    /**
     * Moves the picked-up item from its original index to the hole, clears the drag state and
     * returns whether the index changed. With A B C D, original 1 and hole 3, removing B gives A C
     * D, then B is inserted at min(3, 3), giving A C D B, and true is returned. With no hole the
     * item goes back to its original slot and false is returned.
     */
    public boolean dropItem(Item item) {
        int hole = getHolePosition();
        if (hole == -1) {
            hole = mOriginalPosition;
        }
        boolean itemMoved = hole != mOriginalPosition;
        if (hole != -1) {
            int originalItemsSize = mFolderItems.size();

            if (mOriginalPosition < originalItemsSize) {
                mFolderItems.remove(mOriginalPosition);
                mFolderItems.add(Math.min(hole, mFolderItems.size()), item);
            } else {
                // An original index at or past the end drops the last entry and appends the item.
                mFolderItems.remove(originalItemsSize - 1);
                mFolderItems.add(item);
            }
            clearPickup();
        }
        return itemMoved;
    }

    @Override
    public void onModelChanged() {
        int oldModelItemsSize = mFolderItems.size();

        // Runs before mFolderItems is replaced, because it compares the old list with the model's
        // new one.
        if (mOriginalPosition > 0) {
            updateOriginalHolePosition();
        }
        mFolderItems.clear();
        mFolderItems.addAll(mModel.getItems());
        if (mFolderItems.size() != oldModelItemsSize) {
            removeHoles();
        }
        notifyContentChanged();
        // Observers hear about too few items only after the page view has been told to redraw.
        if (Model.isBelowMinimumNumberOfItemsInFolder(mFolderItems.size())) {
            for (FolderDataObserver folderDataObserver : mFolderDataObservers) {
                folderDataObserver.onBelowMinimumNumberOfFolderItems();
            }
        }
    }

    @Override
    public void onModelItemChanged(Item changedItem) {
        // Every entry equal to the changed item gets its own change notice by unique id.
        for (Item item : mFolderItems) {
            if (item.equals(changedItem)) {
                notifyPageItemChanged(item.getUniqueId());
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
        if (mOriginalPosition > 0) {
            updateOriginalHolePosition();
        }
        mFolderItems.clear();
        mFolderItems.addAll(mModel.getItems());
        removeHoles();
        notifyPageItemOrderChanged();
    }

    /**
     * After the model shrinks, moves mOriginalPosition to where the dragged item now sits,
     * defaulting to the last index. With A B C D, original 1 and A removed, model slot 1 now holds
     * C, so the search finds B at index 0 and the original becomes 0. Nothing changes if the count
     * did not drop.
     */
    private void updateOriginalHolePosition() {
        List<Item> modelItems = mModel.getItems();
        int newSize = modelItems.size();
        if (mFolderItems.size() > newSize) {
            int newHolePosition = newSize - 1;
            // Drag "started" with a hole at end, so no need to update
            if (mOriginalPosition < newSize) {
                Item hole = mFolderItems.get(mOriginalPosition);
                long holeItemId = hole.getUniqueId();
                long newHoleItemId = modelItems.get(mOriginalPosition).getUniqueId();
                if (holeItemId != newHoleItemId) {
                    for (int i = 0; i < newSize; ++i) {
                        Item item = modelItems.get(i);
                        if (item.getUniqueId() == holeItemId) {
                            newHolePosition = i;
                        }
                    }
                }
            }
            mOriginalPosition = newHolePosition;
        }
    }

    protected String getFolderName() {
        return mModel.getFolderName();
    }

    /**
     * No duplicate check; an observer added twice is called twice.
     */
    public void registerFolderDataObserver(FolderDataObserver folderDataObserver) {
        mFolderDataObservers.add(folderDataObserver);
    }

    public void unregisterFolderDataObserver(FolderDataObserver folderDataObserver) {
        mFolderDataObservers.remove(folderDataObserver);
    }

    @Override
    public void setItemViewOptionChecker(ItemViewOptionChecker optionChecker) {
        mItemViewOptionChecker = optionChecker;
    }

    /**
     * The id argument is not consulted; every registered observer receives the new name.
     */
    @Override
    public void onFolderNameChanged(long pageItemId, String newName) {
        for (FolderDataObserver folderDataObserver : mFolderDataObservers) {
            folderDataObserver.onFolderNameChanged(newName);
        }
    }

    @Override
    public void onFolderChanged(long pageItemId) {
        // NOP
    }

    @Override
    public void onFolderAdded(String pageViewId) {
        // NOP
    }

}

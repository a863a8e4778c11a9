/*
 * Base presenter for home page views that can open the search activity and act on its result. A
 * click on the "search" internal function item, or a subclass call to startSearchActivity, stores
 * the searchable models in SearchAdapterHelper. It then makes this presenter the target of the
 * shared request-10 result listener and starts SearchActivity for a result. When the result
 * arrives, the item id in the intent is looked up in the stored models. A launch action starts an
 * app, a shortcut or a folder; a locate action is handed to subclasses; anything else goes to
 * handleFailedSearch. The stored models are cleared after each result and on destroy.
 */
package com.midevo.home.search;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Toast;

import com.midevo.flix.components.Scene;
import com.midevo.flix.util.Animation;
import com.midevo.home.ActivityResultHandler;
import com.midevo.home.DialogHandler;
import com.midevo.home.FragmentHandler;
import com.midevo.home.HomeApplication;
import com.midevo.home.IntentHandler;
import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.model.Model;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.presenter.PageViewPresenter;
import com.midevo.home.presenter.view.FolderItemView;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.shortcut.ShortcutUtils;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageView;
import com.midevo.home.ui.pageview.PageViewGroup;

import java.lang.ref.WeakReference;

public abstract class SearchablePageViewPresenter extends PageViewPresenter {
    protected final SearchableModelsWrapper mSearchableModelsWrapper;
    private final SearchSuggestionsModel mSearchSuggestionsModel;

    /**
     * Every presenter registers and targets this one instance, so only the presenter that last
     * called startSearchActivity receives search results. It is held through a WeakReference, so
     * the listener does not keep that presenter reachable; once it has been collected, results are
     * dropped.
     */
    private static class SharedActivityResultListener implements ActivityResultHandler.ActivityResultListener {
        private static SharedActivityResultListener sActivityResultListener;
        private WeakReference<PageViewPresenter> mActiveCallback;

        /**
         * Creates the instance on first use and returns that same instance on every later call.
         */
        public static SharedActivityResultListener getSharedListener() {
            if (sActivityResultListener == null) {
                sActivityResultListener = new SharedActivityResultListener();
            }
            return sActivityResultListener;
        }

        /**
         * Replaces any earlier target, so the presenter that launched search before this one stops
         * receiving results.
         */
        public void setActiveCallback(PageViewPresenter pageViewPresenter) {
            mActiveCallback = new WeakReference<>(pageViewPresenter);
        }

        /**
         * A result that arrives with no target, or after the target has been collected, is
         * silently ignored.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            PageViewPresenter callback;
            if (mActiveCallback != null) {
                callback = mActiveCallback.get();
            } else {
                callback = null;
            }

            if (callback != null) {
                callback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    protected SearchablePageViewPresenter(Scene scene, Model model, IntentHandler intentHandler,
            DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            PackageHandler packageHandler, StatisticsManager statisticsManager,
            SearchableModelsWrapper searchableModelsWrapper, UserSettings userSettings) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler, packageHandler,
                statisticsManager, userSettings);
        /* The shared result listener forwards search results to the presenter
         * that most recently launched the search activity.
         */
        if (intentHandler != null) {
            // Request code 10 must match the code used in launchSearch and the check in
            // onActivityResult, or results will not reach handleSearchResult.
            intentHandler.addActivityResultListener(10,
                    SharedActivityResultListener.getSharedListener());
        }

        mSearchableModelsWrapper = searchableModelsWrapper;

        // Used after a launch from search to record the launch, and before each search to prune
        // shortcuts.
        mSearchSuggestionsModel = HomeApplication.getSearchSuggestionsModel(mContext);
    }

    @Override
    protected boolean handleItemViewClickInNormalMode(PageItemView pageItemView, Item item) {
        boolean itemClicked = false;

        // Only an InternalFunctionItem of type "search" is handled here. Any other internal
        // function item returns false without reaching the base class, so the click counts as
        // unhandled. Every other item type is left to the base class.
        if (!(item instanceof InternalFunctionItem)) {
            itemClicked = super.handleItemViewClickInNormalMode(pageItemView, item);
        } else {
            InternalFunctionItem functionItem = (InternalFunctionItem) item;
            if ("search".equals(functionItem.getType())) {
                startSearchActivity();
                itemClicked = true;
                trackSearchStarted("SearchButtonDesktop");
            }
        }

        return itemClicked;
    }

    /**
     * Any exception from building the launch animation or starting the activity is caught and
     * shown as a short toast, so a failed launch does not propagate.
     */
    private void launchApplication(ActivityItem appItem, Rect iconBounds) {
        try {
            Bundle options = HomeAnimationUtils.makeLaunchAnimation(mScene, iconBounds);
            mPackageHandler.startMainActivity(appItem, iconBounds, options);
        } catch (Exception exception) {
            Toast.makeText(mContext, R.string.error_launch_search_result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * SINGLE_TOP avoids creating a second SearchActivity when one is already on top, and
     * EXCLUDE_FROM_RECENTS keeps it out of the recents list. The status bar extra passes on
     * whether the fragment handler currently shows the status bar.
     */
    private void launchSearch(Bundle options) {
        Intent intent = new Intent(mContext, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("com.midevo.home.search.intent.extra.SHOW_STATUS_BAR",
                mFragmentHandler.isStatusBarShown());
        mIntentHandler.launchActivityForResult(intent, 10, "", options);
    }

    /**
     * Starts the search activity.
     */
    protected void startSearchActivity() {
        // Must run before the activity starts, because the result lookup reads the models stored
        // in SearchAdapterHelper.
        prepareForSearchLaunch();
        ActivityOptions opts = ActivityOptions.makeCustomAnimation(mContext,
                android.R.anim.fade_in, android.R.anim.fade_out);
        // Set before the launch so that the result is routed back to this presenter rather than to
        // one that searched earlier.
        SharedActivityResultListener.getSharedListener().setActiveCallback(this);
        launchSearch(opts.toBundle());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Replaces the base handler entirely. Request codes other than 10 are ignored and super is
        // not called.
        if (requestCode == 10) {
            handleSearchResult(resultCode, data);
        }
    }

    private void handleSearchResult(int resultCode, Intent data) {
        // The intent may be null; getSearchItemFromIntent then yields null and the search counts
        // as cancelled.
        Item item = getSearchItemFromIntent(data);
        // A cancelled result, a missing intent or an id that does not resolve to a stored item all
        // report failure with cancelled set to true.
        if (resultCode == Activity.RESULT_OK && item != null) {
            if ("com.midevo.home.search.intent.action.LAUNCH_ITEM".equals(data.getAction())) {
                prepareForSearchActivityLaunch();
                launchSearchItem(item, data.getSourceBounds());
            } else if ("com.midevo.home.search.intent.action.LOCATE_ITEM".equals(data.getAction())) {
                locateSearchItem(item, data);
            } else {
                // The result was OK and the item was found, but the action is not recognised, so
                // failure is reported with cancelled set to false.
                handleFailedSearch(false);
            }
        } else {
            handleFailedSearch(true);
        }
        // Runs after every outcome, so a later search always stores fresh models first.
        SearchAdapterHelper.clearModel();
    }

    private Item getSearchItemFromIntent(Intent data) {
        return data == null ? null : getItemFromIntent(data);
    }

    /**
     * Get item from search in onActivityResult().
     *
     * @param data The Intent.
     * @return The item found at the intent.
     */
    private Item getItemFromIntent(Intent data) {
        // Integer.MIN_VALUE marks a missing extra, so an item whose id is exactly MIN_VALUE can
        // never be found.
        int identifier = data.getIntExtra(
                "com.midevo.home.search.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID",
                Integer.MIN_VALUE);
        Item item = null;
        if (identifier != Integer.MIN_VALUE) {
            item = SearchAdapterHelper.getItem(identifier);
        }
        return item;
    }

    private void launchSearchItem(Item item, Rect iconBounds) {
        // An ActivityItem with a null intent does nothing and is not tracked. A folder is only
        // opened and tracked; it is not counted in the start statistics or reported to the
        // suggestions model.
        if (item instanceof ActivityItem) {
            Intent intent = item.getIntent();
            if (intent != null) {
                launchApplication((ActivityItem) item, iconBounds);
                mStatisticsManager.incrementStartCount(item);
                mSearchSuggestionsModel.notifyAppLaunched(item);
                trackSearchItemLaunched(item);
            }
        } else if (item instanceof ShortcutItem) {
            Bundle options = HomeAnimationUtils.makeLaunchAnimation(mScene, iconBounds);
            ShortcutUtils.launchShortcut((ShortcutItem) item, options, mContext);
            mStatisticsManager.incrementStartCount(item);
            mSearchSuggestionsModel.notifyAppLaunched(item);
            trackSearchItemLaunched(item);
        } else if (item instanceof FolderItem) {
            openFolder((FolderItem) item);
            trackSearchItemLaunched(item);
        }
    }

    /**
     * @param folderItem The folder to open.
     * @return The PageViewGroup to open the folder on.
     */
    protected PageViewGroup getPageViewGroupToOpenFolderOn(FolderItem folderItem) {
        return mPageViewGroup;
    }

    private void openFolder(final FolderItem item) {
        // When the folder is on another page, that page is scrolled to first and the folder opens
        // only when the page animation finishes. The folder view is looked up on the current page,
        // so opening it earlier would not find it.
        final int pageToLocate = item.getLocation().page;
        final PageViewGroup targetPageViewGroup = getPageViewGroupToOpenFolderOn(item);
        if (pageToLocate != targetPageViewGroup.getCurrentPage()) {
            targetPageViewGroup.setCurrentPage(pageToLocate,
                    new Animation.Listener.Adapter() {
                        @Override
                        public void onFinish(Animation animation) {
                            openFolderOnCurrentPage(item, targetPageViewGroup);
                        }
                    });
        } else {
            openFolderOnCurrentPage(item, targetPageViewGroup);
        }
    }

    private void openFolderOnCurrentPage(final FolderItem folderItem,
            final PageViewGroup targetPageViewGroup) {
        PageView pageView = targetPageViewGroup.getCurrentPageView();
        if (pageView != null) {
            // If the page has no view for this id, or the view is not a FolderItemView, nothing
            // opens.
            PageItemView pageItemView = pageView.getItemView(folderItem.getUniqueId());
            if (pageItemView instanceof FolderItemView) {
                int openFolderMode = FolderOpener.getOpenFolderNormalMode(getPageViewName());
                float pageViewElevation = targetPageViewGroup.getLocationZ();
                mFolderOpener.open((FolderItemView) pageItemView, openFolderMode, pageViewElevation);
            }
        }
    }

    /**
     * Get the folder in which an item was located from the search intent.
     *
     * @param data The Intent.
     * @return The folder.
     */
    public FolderItem getFolderInWhichItemIsLocatedFromIntent(Intent data) {
        // data must not be null; unlike getSearchItemFromIntent, there is no null check here. It
        // uses the same MIN_VALUE sentinel for a missing id.
        int identifier = data.getIntExtra(
                "com.midevo.home.search.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID",
                Integer.MIN_VALUE);
        FolderItem item = null;
        if (identifier != Integer.MIN_VALUE) {
            item = SearchAdapterHelper.getFolderInWhichItemIsLocated(identifier);
        }
        return item;
    }

    /**
     * Starts a jump animation for an item on a specified page.
     *
     * @param pageToLocate Page to locate.
     * @param item The item to jump.
     * @param folderInWhichItemIsLocated If not null, the item is in this folder.
     */
    public void startJumpAnimation(int pageToLocate, final Item item,
            final FolderItem folderInWhichItemIsLocated) {
        // Always works on mPageViewGroup, not on getPageViewGroupToOpenFolderOn. As with folders,
        // the jump waits until any page change has finished.
        if (pageToLocate != mPageViewGroup.getCurrentPage()) {
            mPageViewGroup.setCurrentPage(pageToLocate, new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    startJumpAnimation(item, folderInWhichItemIsLocated);
                }
            });
        } else {
            startJumpAnimation(item, folderInWhichItemIsLocated);
        }
    }

    /**
     * An item inside a folder is shown by opening that folder with mode 13 and locating the item
     * in it. If the folder has no FolderItemView on the page, nothing happens. An item on the page
     * itself gets the page group's jump animation.
     */
    private void startJumpAnimation(Item item, FolderItem folderInWhichItemIsLocated) {
        if (folderInWhichItemIsLocated != null) {
            PageItemView pageItemView
                    = mPageViewGroup.getPageItem(folderInWhichItemIsLocated.getUniqueId());
            if (pageItemView instanceof FolderItemView) {
                mFolderOpener.openAndLocate((FolderItemView) pageItemView,
                        13, item, mPageViewGroup.getLocationZ());
            }
        } else {
            mPageViewGroup.startJumpAnimation(item);
        }
    }

    /**
     * Default implementation; does nothing.
     */
    protected void handleFailedSearch(boolean cancelled) {
    }

    /**
     * Default implementation; does nothing.
     */
    protected void prepareForSearchActivityLaunch() {
    }

    /**
     * Default implementation; does nothing.
     */
    protected void locateSearchItem(Item item, Intent data) {
    }

    /**
     * Prepares for search activity launch. Saves the item models to the {@link SearchAdapterHelper}
     * and removes non-searchable shortcuts from the {@link SearchSuggestionsModel}.
     */
    protected void prepareForSearchLaunch() {
        // The models are captured at each launch, so the search sees the current contents of the
        // page.
        Resources resources = mScene.getContext().getResources();
        SearchAdapterHelper.storeModels(resources, mSearchableModelsWrapper.getModels());
        mSearchSuggestionsModel.removeNonSearchableShortcutItems();
    }

    /**
     * Each event is sent with a value of 1.
     */
    protected void trackSearchStarted(String action) {
        String category = getSearchTrackingCategory();
        TrackingUtil.sendEvent(category, "SearchClicked", action, 1L);
    }

    protected void trackSearchItemLaunched(Item item) {
        if (item != null) {
            String category = getSearchTrackingCategory();
            TrackingUtil.sendEvent(category, "ItemLaunched",
                    TrackingUtil.getTrackingName(item), 1L);
        }
    }

    protected void trackSearchItemLocated(Item item) {
        if (item != null) {
            String category = getSearchTrackingCategory();
            TrackingUtil.sendEvent(category, "ItemLocated",
                    TrackingUtil.getTrackingName(item), 1L);
        }
    }

    /**
     * The setting is read at each event, so toggling it mid-session changes the category. For
     * example, with automatic desktop enabled, a search click is sent under "ModernMode_Search".
     */
    private String getSearchTrackingCategory() {
        final String category;
        if (mUserSettings.isAutomaticDesktopEnabled()) {
            category = "ModernMode_Search";
        } else {
            category = "ClassicMode_Search";
        }
        return category;
    }

    @Override
    public void onDestroy() {
        // Clears the static models before the wrapper and the base class are destroyed, so no
        // stored models outlive this presenter.
        SearchAdapterHelper.clearModel();
        mSearchableModelsWrapper.onDestroy();
        super.onDestroy();
    }
}

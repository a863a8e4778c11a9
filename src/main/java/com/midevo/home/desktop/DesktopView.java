/*
 * Drives the paged home-screen desktop: it builds desktop pages and bound-expanding pages, lays
 * them out with one of five page transitions as the scroll position changes, and animates zoom
 * between three levels. Touch enters through onDispatchTouchEvent, which feeds the scroll gesture
 * detector, then the child components, then the down-swipe detector. The ScrollListener moves the
 * scroll position and calls updateFromTouch, which places pages with the transition chosen in user
 * settings. Edit mode shows per-page home and delete buttons and optional extra pages past each
 * end. Each change to those flags calls onContentChanged, and the buttons are wired in
 * onContentChangedUpdateFinished. Zoom changes store lower and upper bounds once, and
 * onZoomUpdated interpolates grid position, depth, backplate alpha and background dimming from a
 * 0..1 progress.
 */
package com.midevo.home.desktop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.flix.util.Animation;
import com.midevo.flix.util.AnimationSet;
import com.midevo.flix.util.DynamicsTask;
import com.midevo.flix.util.GestureDetector;
import com.midevo.flix.util.ListTouchHelper;
import com.midevo.flix.util.Utils;
import com.midevo.grid.Grid;
import com.midevo.home.DisplayData;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.presenter.view.DownSwipeGestureDetector;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.stage.StageView;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageView;
import com.midevo.home.ui.pageview.PageViewGroup;
import com.midevo.home.ui.pageview.PageViewSelectionListener;
import com.midevo.home.ui.pageview.PageViewTouchArea;
import com.midevo.home.ui.pageview.PageViewTouchAreaListener;
import com.midevo.home.util.LayoutUtils;
import com.midevo.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own touch dispatcher, as the gesture listener of the scroll detector, as the
 * down-swipe listener, and as the selection listener for bound-expanding pages. Selections are
 * forwarded to every listener in mSelectionListeners.
 */
public class DesktopView extends PageViewGroup implements Scene.Touchable.Dispatcher,
		GestureDetector.GestureEventListener, DownSwipeGestureDetector.DownSwipeListener, PageViewSelectionListener {

	/**
	 * Receive click, long-press, secondary-click and down-swipe notifications in insertion order;
	 * a listener added twice is called twice.
	 */
	private final ArrayList<DesktopViewTouchListener> mTouchListeners = new ArrayList<DesktopViewTouchListener>();
	private final List<PageViewSelectionListener> mSelectionListeners = new ArrayList<PageViewSelectionListener>();

	/**
	 * Read once from DesktopPreferences. When false, a page's delete button is hidden unless the
	 * adapter reports that page as empty.
	 */
	private final boolean mAllowDeletionOfPagesContainingItems;
	/**
	 * When true, getLeftmostPage and getRightmostPage widen the range by one page at each end, and
	 * createPage builds ExpandBoundsPageView for those outer indexes.
	 */
	private boolean mEnableExpandBoundsPages = false;
	/**
	 * Edit-mode flag. It drives home and delete button visibility, the button wiring in
	 * setupPageButtons, and the backplate alpha set in updatePage.
	 */
	private boolean mEnableEditButtons = false;

	/**
	 * Backplate added as the first child. Its click, long-press and secondary-click callbacks pass
	 * screen coordinates, not local ones, to the touch listeners.
	 */
	private final PageViewTouchArea mPageViewTouchArea;
	/**
	 * Created hidden. showResizableFrame attaches it to one item view at a time, and
	 * hideResizableFrame detaches it.
	 */
	private final ResizableFrame mResizableFrame;
	private SelectHomePageListener mSelectHomePageListener;
	private DeletePageListener mDeletePageListener;

	/**
	 * Loaded in updateResourceValues. The visible-distance pair sets how many pages away a page
	 * still counts as on screen. The screen-fraction pair scales the view width into pixels per
	 * page. The zoomed variants apply once mZoomPosition is below -0.05.
	 */
	private float mVisibleDistancePerPageModifier;
	private float mZoomedVisibleDistancePerPageModifier;
	private float mScreenFractionPerPageModifier;
	private float mZoomedScreenFractionPerPageModifier;
	/**
	 * Both values are passed to each DesktopPageView to size and place its backplate relative to
	 * the page height.
	 */
	private int mBackplateTopOffset;
	private float mBackplateHeightScaleFactor;
	/**
	 * Fraction added to 1.0 to form the vertical anchor of the page indicator in
	 * layoutPageIndicator.
	 */
	private float mPageIndicatorOffset;

	/**
	 * Multiplied into the alpha byte of mBackgroundColor in onDraw. Set either from zoom progress
	 * or by setBackgroundAlpha.
	 */
	private float mBackgroundAlpha;
	private final int mBackgroundColor;
	private final boolean mBackgroundDimmingEnabled;
	/**
	 * True only while the current zoom change has NONE at one end. setBackgroundAlpha clears it,
	 * so later zoom updates do not overwrite a manually set alpha.
	 */
	private boolean mAnimateBackgroundAlphaWhenZooming;

	protected ResourceManager mResourceManager;

	/**
	 * Reset before children get a touch event and queried afterwards to decide whether the
	 * down-swipe detector may see that event.
	 */
	private final DesktopTouchConsumedHandler mTouchConsumedHandler;
	private boolean mTouchEnabled;
	private boolean mDragEnabled;

	/**
	 * The current level plus the level wanted for each orientation. onSceneSizeChanged applies the
	 * one that matches the new orientation.
	 */
	private DesktopZoomLevel mCurrentZoomLevel = DesktopZoomLevel.NONE;
	private DesktopZoomLevel mPortraitZoomLevel = DesktopZoomLevel.NONE;
	private DesktopZoomLevel mLandscapeZoomLevel = DesktopZoomLevel.NONE;

	/**
	 * Bounds captured by setZoomLevel. onZoomUpdated interpolates from the lower bound at progress
	 * 0 to the upper bound at progress 1.
	 */
	private boolean mShouldZoomAnimateBackplateAlpha;
	private float mZoomAnimHorizontalPositionLowerBound;
	private float mZoomAnimVerticalPositionLowerBound;
	private float mZoomAnimHorizontalPositionUpperBound;
	private float mZoomAnimVerticalPositionUpperBound;
	private float mZoomAnimDepthLowerBound;
	private float mZoomAnimDepthUpperBound;

	/**
	 * Grid positions and depths for each zoom level, computed in setUpGridPositions from resources
	 * plus the display offsets.
	 */
	private float mNoZoomGridVerticalPosition;
	private float mNoZoomGridHorizontalPosition;
	private float mLowZoomVerticalPosition;
	private float mLowZoomHorizontalPosition;
	private float mHighZoomVerticalPosition;
	private float mHighZoomHorizontalPosition;
	private float mLowZoomDepth;
	private float mHighZoomDepth;
	/**
	 * One listener for a single watched item. It is told about add, remove and update only for the
	 * item whose unique id equals mItemViewChangeListenId.
	 */
	private DesktopItemViewChangeListener mItemViewChangeListener;
	private long mItemViewChangeListenId;
	private final DownSwipeGestureDetector mDownSwipeGestureDetector;

	/**
	 * Non-null while a delete animation runs. runDeletePageAnimation ignores new calls until the
	 * finish callback clears it.
	 */
	private PageView mPageViewToDelete;

	private final boolean mFadePageButtons;

	/**
	 * Records whether scroll backplates are shown, so that each show or hide pass runs once per
	 * scroll.
	 */
	private boolean mScrollBackplateVisible = false;
	private final UserSettings.UserSettingsListener mUserSettingsListener;
	/**
	 * Transition used by updatePagePosition. The settings listener replaces it only after
	 * resetPageTransition has cleared the old layout.
	 */
	private UserSettings.PageTransition mCurrentPageTransition;
	private ViewWrapper mProgressBarView;

	/**
	 * Setup order: resources and the backplate touch area come first, then the scroll detector and
	 * controller, then resource values and grid positions. setUpGridPositions already applies the
	 * position for the current zoom level. The settings listener is registered last and removed in
	 * onDestroy.
	 */
	public DesktopView(Scene scene, Grid grid, UserSettings userSettings, DesktopPreferences desktopPreferences,
			DesktopTouchConsumedHandler touchConsumedHandler) {
		super(scene, grid, userSettings);
		setId(R.id.view_id_desktop_view);
		setName("DesktopView");
		prepareForDrawing();
		final Context context = scene.getContext();
		final Resources res = context.getResources();
		mBackgroundColor = res.getColor(R.color.desktop_background_color);
		mBackgroundDimmingEnabled = res.getBoolean(R.bool.desktop_background_dimming_enabled);
		mAllowDeletionOfPagesContainingItems = desktopPreferences.allowDeletionOfPageContainingItems();
		mTouchEnabled = true;
		mDragEnabled = true;
		mFadePageButtons = res.getBoolean(R.bool.desktop_fade_page_buttons);

		mPageViewTouchArea = new PageViewTouchArea(getScene(), 0, 0);
		mPageViewTouchArea.setTouchListener(new PageViewTouchAreaListener() {

			@Override
			public void onSecondaryClick(float clickX, float clickY, float screenX, float screenY) {
				notifySecondaryClick(screenX, screenY);
			}

			@Override
			public boolean onLongPress(float clickX, float clickY, float screenX, float screenY) {
				notifyLongPress(screenX, screenY);
				return true;
			}

			@Override
			public void onClick(float clickX, float clickY, float screenX, float screenY) {
				notifyClick(screenX, screenY);
			}
		});
		mPageViewTouchArea.setName("Page view backplate");
		mPageViewTouchArea.setTrackTouchFromOutside(true);
		addChildFirst(mPageViewTouchArea);

		mResizableFrame = new ResizableFrame(scene, grid);
		mResizableFrame.setVisible(false);

		mScrollGestureDetector = new GestureDetector(scene.getContext());
		mScrollGestureDetector.setVerticalDraggingEnabled(false);
		mScrollGestureDetector.setGestureEventListener(this);

		mScrollController = new ListTouchHelper(scene.getContext(), getScene().getScheduler());
		setupHorizontalScrollController(mScrollController);

		mScrollListener = new ScrollListener();
		mScrollController.addListener(mScrollListener);

		// The controller is registered as a gesture listener, so drags reported by the detector
		// move the scroll position. The ScrollListener then turns that into page layout.
		mScrollGestureDetector.addGestureListener(mScrollController);
		// Infinite bounds give the scrollable content a culling area without limits, even though
		// transitions move pages well beyond it in x and z.
		mScrollableContent.setCullingArea(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,
				Float.POSITIVE_INFINITY);

		// Set up down swipe gesture
		mDownSwipeGestureDetector = new DownSwipeGestureDetector(scene.getContext());
		mDownSwipeGestureDetector.setListener(this);
		// The down-swipe detector's top margin is the partial-view offset resource plus the
		// display's top offset.
		mDownSwipeGestureDetector.setTopMargin(res.getDimensionPixelSize(R.dimen.desktop_partial_view_top_offset)
				+ DisplayData.getTopOffset());
		mTouchConsumedHandler = touchConsumedHandler;
		updateResourceValues();
		setUpGridPositions();

		// When the transition setting changes, pages are first put back on a flat row with no
		// depth, rotation or fade. Only then is the new transition stored, so transforms from the
		// old transition do not remain.
		mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
			@Override
			public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
				resetPageTransition();
				mCurrentPageTransition = pageTransition;
			}
		};
		userSettings.addUserSettingsListener(mUserSettingsListener);
		mCurrentPageTransition = userSettings.getCurrentPageTransition();
	}

	/**
	 * Creates the indeterminate spinner only once; calls made while it exists do nothing. It goes
	 * into the child list right after the backplate touch area and is centred in this view.
	 * layoutDesktop re-centres it after size changes.
	 */
	public void showProgressBar() {
		if (mProgressBarView == null) {
			final ProgressBar progressBar = new ProgressBar(mScene.getContext());
			progressBar.setIndeterminate(true);
			mProgressBarView = new ViewWrapper(mScene, progressBar);

			addChildAfter(mPageViewTouchArea, mProgressBarView);
			Layouter.place(mProgressBarView, 0.5f, 0.5f, this, 0.5f, 0.5f);
		}
	}

	/**
	 * Invalidates the spinner's area before hiding and removing it. The field is then cleared so
	 * showProgressBar can build a new spinner.
	 */
	public void hideProgressBar() {
		if (mProgressBarView != null) {
			mScene.invalidateComponent(mProgressBarView);

			mProgressBarView.setVisible(false);
			removeChild(mProgressBarView);

			mProgressBarView = null;
		}
	}

	/**
	 * Reloads the per-page modifiers, backplate metrics and indicator offset; called from the
	 * constructor and from updateConfiguration. Each float is resolved through a TypedValue with
	 * reference resolution on and then read with getFloat.
	 */
	private void updateResourceValues() {
		mResourceManager = HomeApplication.getResourceManager(mScene.getContext());

		final TypedValue screenFractionPerPageModifier = new TypedValue();
		mResourceManager.getValue(R.dimen.scolling_surface_screen_fraction_per_page_modifier,
				screenFractionPerPageModifier, true);
		mScreenFractionPerPageModifier = screenFractionPerPageModifier.getFloat();

		final TypedValue zoomedSscreenFraction = new TypedValue();
		mResourceManager.getValue(R.dimen.scolling_surface_zoomed_screen_fraction_per_page_modifier,
				zoomedSscreenFraction, true);
		mZoomedScreenFractionPerPageModifier = zoomedSscreenFraction.getFloat();

		final TypedValue visibleDistancePerPageModifier = new TypedValue();
		mResourceManager.getValue(R.dimen.scolling_surface_visible_distance_per_page_modifier,
				visibleDistancePerPageModifier, true);
		mVisibleDistancePerPageModifier = visibleDistancePerPageModifier.getFloat();

		final TypedValue zoomedVisibleDistancePerPageModifier = new TypedValue();
		mResourceManager.getValue(R.dimen.scolling_surface_zoomed_visible_distance_per_page_modifier,
				zoomedVisibleDistancePerPageModifier, true);
		mZoomedVisibleDistancePerPageModifier = zoomedVisibleDistancePerPageModifier.getFloat();

		mBackplateTopOffset = mResourceManager.getDimensionPixelSize(R.dimen.page_view_backplate_top_offset);
		final TypedValue backplateHeightScaleFactorResource = new TypedValue();
		mResourceManager.getValue(R.dimen.page_view_backplate_height_scale_factor, backplateHeightScaleFactorResource,
				true);
		mBackplateHeightScaleFactor = backplateHeightScaleFactorResource.getFloat();

		final TypedValue pageIndicatorOffset = new TypedValue();
		mResourceManager.getValue(R.dimen.desktop_page_indicator_offset, pageIndicatorOffset, true);
		mPageIndicatorOffset = pageIndicatorOffset.getFloat();

	}

	/**
	 * The superclass updates first, then resource values are reloaded and the resizable frame
	 * receives the new grid.
	 */
	@Override
	public void updateConfiguration(Grid grid) {
		super.updateConfiguration(grid);
		updateResourceValues();
		mResizableFrame.updateConfiguration(grid);
	}

	/**
	 * Detaches the scroll controller's listeners, the detector's event listener and the settings
	 * listener, so none of them call into this view after destruction.
	 */
	@Override
	public void onDestroy() {
		if (mScrollController != null) {
			mScrollController.clearListeners();
			mScrollGestureDetector.setGestureEventListener(null);
		}
		mUserSettings.removeUserSettingsListener(mUserSettingsListener);
		super.onDestroy();
	}

	/**
	 * Adds a listener that will be informed when pages in this DesktopView are
	 * selected.
	 */
	public void addSelectionListener(PageViewSelectionListener listener) {
		mSelectionListeners.add(listener);
	}

	public void removeSelectionListener(PageViewSelectionListener listener) {
		mSelectionListeners.remove(listener);
	}

	/**
	 * Lays out as soon as the view joins a parent; the parent argument is not used.
	 */
	@Override
	public void onAddedTo(Component parent) {
		layoutDesktop();
	}

	/**
	 * Recomputes grid positions for the new size and lays out. If the view is zoomed,
	 * mZoomPosition jumps to the depth of the current level before the superclass handles the
	 * change. Finally it applies, without animation, the level wanted for the new orientation;
	 * setZoomLevel returns early if that level is already current.
	 */
	@Override
	public void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int width, int height) {
		setUpGridPositions();
		layoutDesktop();
		switch (mCurrentZoomLevel) {
		case HIGH:
			mZoomPosition = mHighZoomDepth;
			break;
		case LOW:
			mZoomPosition = mLowZoomDepth;
			break;
		default:
			break;
		}
		super.onSceneSizeChanged(scene, prevWidth, prevHeight, width, height);
		setZoomLevel(LayoutUtils.isLandscape(scene) ? mLandscapeZoomLevel : mPortraitZoomLevel, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		hideResizableFrame();
	}

	/**
	 * Must be set before layoutDesktop runs, because layoutPageIndicator places it on every
	 * layout.
	 */
	protected DesktopPageIndicatorView mPageIndicatorView;

	/**
	 * In portrait layout, layoutPageIndicator reads this view's height, so setStageView must be
	 * called before layout.
	 */
	private StageView mStageView;

	public void setPageIndicatorView(DesktopPageIndicatorView view) {
		mPageIndicatorView = view;
		addChild(mPageIndicatorView);
	}

	public void setStageView(StageView stageView) {
		mStageView = stageView;
	}

	/**
	 * Sizes this view to its parent and the scrollable content to the full grid: cell width times
	 * columns by cell height times rows. For example, 4 columns of 180 px give a width of 720 px.
	 * It then adjusts the scroll speed, applies the grid position for the current zoom level,
	 * re-centres the spinner and places the page indicator.
	 */
	public void layoutDesktop() {
		setSizeToParent();
		setScrollableContentSize(mGrid.getCellWidth() * mGrid.getNumCols(), mGrid.getCellHeight() * mGrid.getNumRows());

		adjustHorizontalScrollSpeed(mScrollController);
		updateGridPositions();

		if (mProgressBarView != null) {
			Layouter.place(mProgressBarView, 0.5f, 0.5f, this, 0.5f, 0.5f);
		}

		layoutPageIndicator();
	}

	/**
	 * Both branches anchor the indicator the same way horizontally. The portrait branch then
	 * shifts it up by the stage view's height, so it sits above the stage.
	 */
	private void layoutPageIndicator() {
		if (LayoutUtils.useLandscapeLayout(mScene)) {
			Layouter.place(mPageIndicatorView, 0.5f, mPageIndicatorOffset + 1.0f, this, 0.5f, 1.0f);
		} else {
			Layouter.place(mPageIndicatorView, 0.5f, mPageIndicatorOffset + 1.0f, this, 0.5f, 1.0f, 2);

			// Offset the page indicator by the height of the stage.
			mPageIndicatorView.move(0, -mStageView.getHeight());
		}
	}

	/**
	 * Applies the stored grid position for the current zoom level; NONE uses the default branch.
	 */
	private void updateGridPositions() {
		switch (mCurrentZoomLevel) {
		case HIGH:
			setGridVerticalPosition(mHighZoomVerticalPosition);
			setGridHorizontalPosition(mHighZoomHorizontalPosition);
			break;
		case LOW:
			setGridVerticalPosition(mLowZoomVerticalPosition);
			setGridHorizontalPosition(mLowZoomHorizontalPosition);
			break;
		default:
			setGridVerticalPosition(mNoZoomGridVerticalPosition);
			setGridHorizontalPosition(mNoZoomGridHorizontalPosition);
			break;
		}
	}

	/**
	 * NONE and LOW positions are resource dimensions plus the display offsets. The LOW and HIGH
	 * depths are raw float resources. HIGH positions are derived: with a vertical factor of 0.5
	 * and a large grid height of 600 px, the vertical position is -300 plus the y offset.
	 */
	private void setUpGridPositions() {
		final Scene scene = getScene();
		final ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
		// One TypedValue is reused; each float is read before the next getValue overwrites it.
		final TypedValue outValue = new TypedValue();

		mNoZoomGridVerticalPosition = rm.getDimension(R.dimen.desktop_page_margin_top) + DisplayData.getYoffset();
		mNoZoomGridHorizontalPosition = rm.getDimension(R.dimen.desktop_page_margin_left) + DisplayData.getXoffset();
		mLowZoomVerticalPosition = rm.getDimension(R.dimen.cui_grid_position_y) + DisplayData.getYoffset();
		mLowZoomHorizontalPosition = rm.getDimension(R.dimen.cui_grid_position_x) + DisplayData.getXoffset();

		rm.getValue(R.dimen.cui_grid_zoom_position, outValue, true);
		mLowZoomDepth = outValue.getFloat();
		rm.getValue(R.dimen.cui_grid_zoom_position_high, outValue, true);
		mHighZoomDepth = outValue.getFloat();

		rm.getValue(R.dimen.cui_zoom_grid_vertical_position_factor, outValue, true);
		final float cuiZoomGridVerticalPositionFactor = outValue.getFloat();
		rm.getValue(R.dimen.cui_zoom_grid_horizontal_position_factor, outValue, true);
		final float cuiZoomGridHorizontalPositionFactor = outValue.getFloat();
		final float cuiGridHeightLarge = rm.getDimension(R.dimen.cui_grid_height_large);

		mHighZoomVerticalPosition = -cuiZoomGridVerticalPositionFactor * cuiGridHeightLarge + DisplayData.getYoffset();
		// The horizontal position also scales the large grid height, not a width.
		mHighZoomHorizontalPosition = -cuiZoomGridHorizontalPositionFactor * cuiGridHeightLarge
				+ DisplayData.getXoffset();
		updateGridPositions();
	}

	/**
	 * Declaration order matters: setZoomLevel treats a higher ordinal as zooming out, so NONE <
	 * LOW < HIGH.
	 */
	public static enum DesktopZoomLevel {
		NONE, LOW, HIGH;
	}

	/**
	 * Forwards page selections, such as those from bound-expanding pages, to every registered
	 * selection listener.
	 */
	@Override
	public void onPageViewSelected(int pageIndex) {
		for (final PageViewSelectionListener listener : mSelectionListeners) {
			listener.onPageViewSelected(pageIndex);
		}
	}

	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	/**
	 * With touch disabled, nothing is dispatched and false is returned. With drag enabled, the
	 * scroll detector sees the event first. The consumed flag is reset before children get the
	 * event, so only this event's consumption counts. The down-swipe detector gets the event only
	 * when dragging is on and no scrollable child consumed it; otherwise any gesture it is
	 * tracking is cancelled. The result is whatever the children's dispatch returned.
	 */
	@Override
	public boolean onDispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (mTouchEnabled) {
			if (mDragEnabled) {
				mScrollGestureDetector.onTouchEvent(ev);
			}
			mTouchConsumedHandler.resetTouchOnScrollableConsumed();
			result = mScene.dispatchTouchEventToChildren(this, ev);
			if (mDragEnabled && !mTouchConsumedHandler.wasTouchOnScrollableConsumed()) {
				mDownSwipeGestureDetector.onTouchEvent(ev);
			} else {
				mDownSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
			}
		}
		return result;
	}

	/**
	 * Hover events go straight to the children, whatever the touch and drag flags are.
	 */
	@Override
	public boolean onDispatchHoverEvent(MotionEvent ev) {
		return getScene().dispatchHoverEventToChildren(this, ev);
	}

	public void setSelectHomePageListener(SelectHomePageListener listener) {
		mSelectHomePageListener = listener;
	}

	public void setDeletePageListener(DeletePageListener listener) {
		mDeletePageListener = listener;
	}

	public void addTouchListener(DesktopViewTouchListener listener) {
		mTouchListeners.add(listener);
	}

	public void removeTouchListener(DesktopViewTouchListener listener) {
		mTouchListeners.remove(listener);
	}

	public void setResizableFrameListener(ResizableFrameListener listener) {
		mResizableFrame.setListener(listener);
	}

	@Override
	public PageView getCurrentPageView() {
		return findPage(getCurrentPage());
	}

	/**
	 * Marks the page with the given index as home page on all adapter pages.
	 * 
	 * @param pageIndex
	 *            the new home page index
	 */
	public void setHomePageIndex(int pageIndex) {
		// Visits only adapter pages. Indexes with no built page or no SelectHomePageView are
		// skipped, and exactly the matching index is marked as home.
		for (int i = mLeftmostAdapterPage; i <= mRightmostAdapterPage; i++) {
			final PageView view = findPage(i);
			if (view != null) {
				Component com = view.findById(R.id.view_id_select_home_view);
				if (com instanceof SelectHomePageView) {
					((SelectHomePageView) com).selectAsHomePage(i == pageIndex);
				}
			}
		}
	}

	/**
	 * Compares against the adapter's home page on every call rather than a cached value.
	 */
	public boolean isOnHomePage() {
		final int homePage = mAdapter.getHomePage();
		return homePage == getCurrentPage();
	}

	/**
	 * Only desktop pages are resized and updated. Their backplate is fully opaque in edit mode and
	 * hidden otherwise. Other page types are returned unchanged.
	 */
	@Override
	protected PageView updatePage(Scene scene, PageView pageView, int page, float width, float height,
			float pageWidth, float pageHeight) {

		if (pageView instanceof DesktopPageView) {
			final DesktopPageView desktopPageView = (DesktopPageView) pageView;
			pageView.setSize(pageWidth, pageHeight);
			desktopPageView.updatePageSize(pageWidth, pageHeight, mBackplateHeightScaleFactor, mBackplateTopOffset);
			desktopPageView.setBackplateAlpha(mEnableEditButtons ? 1.f : 0.f);
		}
		return pageView;
	}

	/**
	 * Wires buttons only in edit mode and only for adapter pages; each desktop page is expected to
	 * contain both buttons. Each click listener captures the page index at setup time, which is
	 * why this runs again after every content update. Touch padding is 15 percent of the button
	 * width, for example about 8 px for a 54 px button. It ends by applying the visibility rules.
	 */
	private void setupPageButtons(final DesktopPageView page) {
		final int index = page.getPageIndex();
		boolean isNormalPage = index >= mLeftmostAdapterPage && index <= mRightmostAdapterPage;
		if (mEnableEditButtons && isNormalPage) {
			boolean isHomePage = index == mAdapter.getHomePage();
			SelectHomePageView homePageView = (SelectHomePageView) page.findById(R.id.view_id_select_home_view);
			homePageView.getButton().setName("SelectHomePage " + index);
			homePageView.selectAsHomePage(isHomePage);
			homePageView.setTouchPadding(homePageView.getWidth() * 0.15f);
			homePageView.setListener(new ButtonListener.Adapter() {
				@Override
				public void onClick(Button button, float clickX, float clickY) {
					notifySelectHomePageClicked(index);
				}
			});
			DeletePageButton deletePageView = (DeletePageButton) page.findById(R.id.view_id_delete_page_view);
			deletePageView.getButton().setName("DeletePage " + index);
			deletePageView.setTouchPadding(deletePageView.getWidth() * 0.15f);
			deletePageView.setListener(new ButtonListener.Adapter() {
				@Override
				public void onClick(Button button, float clickX, float clickY) {
					notifyDeletePageClicked(index);
				}
			});
			updateHomeButtonVisibility(page);
			updateDeleteButtonVisibility(page);
		}
	}

	/**
	 * Hidden when the adapter range holds a single page, meaning leftmost equals rightmost, or
	 * when edit mode is off.
	 */
	private void updateHomeButtonVisibility(DesktopPageView desktopPage) {
		SelectHomePageView homePageView = (SelectHomePageView) desktopPage.findById(R.id.view_id_select_home_view);
		homePageView.setVisible(mRightmostAdapterPage - mLeftmostAdapterPage != 0 && mEnableEditButtons);
	}

	/**
	 * Hidden when rightmost minus leftmost is below the adapter's minimum page count: with a
	 * minimum of 2 and pages 0..1 the difference is 1, so the button is hidden. Otherwise it is
	 * visible in edit mode, unless pages with items may not be deleted and this page is not empty.
	 */
	private void updateDeleteButtonVisibility(DesktopPageView page) {
		boolean isButtonVisible = true;
		if (Math.abs(mRightmostAdapterPage - mLeftmostAdapterPage) < mAdapter.getMinimumNumberOfPages()) {
			isButtonVisible = false;
		}

		if (isButtonVisible) {
			isButtonVisible = mEnableEditButtons;
			if (!mAllowDeletionOfPagesContainingItems && !(mAdapter.isPageEmpty(page.getPageIndex()))) {
				isButtonVisible = false;
			}
		}

		DeletePageButton deletePageView = (DeletePageButton) page.findById(R.id.view_id_delete_page_view);
		deletePageView.setVisible(isButtonVisible);
	}

	/**
	 * An index outside the adapter range becomes a bound-expanding page only while that feature is
	 * on; every other index gets a desktop page.
	 */
	@Override
	protected PageView createPage(Scene scene, int page, float width, float height, float pageWidth, float pageHeight) {
		boolean isNormalPage = (page >= mLeftmostAdapterPage) && (page <= mRightmostAdapterPage);
		final boolean useExpandBoundsPageView = mEnableExpandBoundsPages && !isNormalPage;
		return useExpandBoundsPageView ? createExpandBoundsPageView(scene, page, width, height, pageWidth, pageHeight)
				: createDesktopPageView(scene, page, width, height, pageWidth, pageHeight);
	}

	/**
	 * Runs updatePage on the new page so its size, backplate and alpha match a page that has been
	 * updated.
	 */
	private DesktopPageView createDesktopPageView(Scene scene, int page, float width, float height, float pageWidth,
			float pageHeight) {

		final DesktopPageView pageView = new DesktopPageView(scene, page, pageWidth, pageHeight,
				mBackplateHeightScaleFactor, mBackplateTopOffset);
		pageView.setSize(pageWidth, pageHeight);
		updatePage(scene, pageView, page, width, height, pageWidth, pageHeight);
		return pageView;
	}

	/**
	 * The height passed to the constructor is already multiplied by the backplate scale factor.
	 * Registering this view as selection listener routes selection of the page to
	 * onPageViewSelected.
	 */
	private ExpandBoundsPageView createExpandBoundsPageView(Scene scene, int page, float width, float height,
			float pageWidth, float pageHeight) {
		final ExpandBoundsPageView pageView = new ExpandBoundsPageView(scene, page, pageWidth, pageHeight
				* mBackplateHeightScaleFactor, mBackplateTopOffset);
		pageView.setSize(pageWidth, pageHeight);
		pageView.setPageViewSelectionListener(this);
		return pageView;
	}

	private void notifySelectHomePageClicked(int page) {
		if (mSelectHomePageListener != null) {
			mSelectHomePageListener.onSelectAsHomePageClicked(page);
		}
	}

	/**
	 * Resolves the index to a page view. Nothing is sent when there is no listener or the page is
	 * not built.
	 */
	private void notifyDeletePageClicked(int page) {
		if (mDeletePageListener != null) {
			final PageView pageView = findPage(page);
			if (pageView != null) {
				mDeletePageListener.onDeletePageClicked(pageView);
			}
		}
	}

	/**
	 * Covers every built page, bound-expanding pages included, and every item on it.
	 */
	public void setItemViewsTouchable(boolean touchable) {
		for (PageView pageView : mPages.getTypedIterator()) {
			for (PageItemView itemView : pageView.getAllItemViews()) {
				itemView.setTouchable(touchable);
			}
		}
	}

	/**
	 * Turns on edit buttons and, if asked, bound-expanding pages. onContentChanged runs only when
	 * a flag actually changed. Passing false leaves already-enabled expansion pages in place.
	 */
	public void enableEditMode(boolean addExpandBoundsPages) {
		boolean editModeChanged = false;
		if (!mEnableEditButtons) {
			mEnableEditButtons = true;
			editModeChanged = true;
		}
		if (!mEnableExpandBoundsPages && addExpandBoundsPages) {
			mEnableExpandBoundsPages = true;
			editModeChanged = true;
		}
		if (editModeChanged) {
			onContentChanged();
		}
	}

	/**
	 * Clears both flags. Button visibility is refreshed immediately, even when nothing changed,
	 * and before any content rebuild.
	 */
	public void disableEditMode() {
		boolean editModeChanged = false;
		if (mEnableEditButtons) {
			mEnableEditButtons = false;
			editModeChanged = true;
		}
		if (mEnableExpandBoundsPages) {
			mEnableExpandBoundsPages = false;
			editModeChanged = true;
		}
		updateEditButtonsVisibility();
		if (editModeChanged) {
			onContentChanged();
		}
	}

	public boolean isEditModeEnabled() {
		return mEnableEditButtons;
	}

	/**
	 * Reapplies the home and delete visibility rules to every built desktop page.
	 */
	public void updateEditButtonsVisibility() {
		for (PageView pageView : mPages.getTypedIterator()) {
			if (pageView instanceof DesktopPageView) {
				updateHomeButtonVisibility((DesktopPageView) pageView);
				updateDeleteButtonVisibility((DesktopPageView) pageView);
			}
		}
	}

	/**
	 * Pages that are not desktop pages are ignored.
	 */
	public void updateEditButtonsTransparency(PageView page, float alpha) {
		if (page instanceof DesktopPageView) {
			((DesktopPageView) page).setButtonsAlpha(alpha);
		}
	}

	/**
	 * Does nothing if expansion pages are already on; otherwise rebuilds content so the page range
	 * widens by one at each end.
	 */
	public void addExpandBoundsPages() {
		if (!mEnableExpandBoundsPages) {
			mEnableExpandBoundsPages = true;
			onContentChanged();
		}
	}

	/**
	 * Does nothing if expansion pages are already off; otherwise rebuilds content with the
	 * narrower range.
	 */
	public void removeExpandBoundsPages() {
		if (mEnableExpandBoundsPages) {
			mEnableExpandBoundsPages = false;
			onContentChanged();
		}
	}

	public boolean isExpandBoundsPagesEnabled() {
		return mEnableExpandBoundsPages;
	}

	/**
	 * With expansion pages on, returns one index before the first adapter page; adapter pages 0..4
	 * give -1.
	 */
	@Override
	public int getLeftmostPage() {
		return mEnableExpandBoundsPages ? mLeftmostAdapterPage - 1 : mLeftmostAdapterPage;
	}

	/**
	 * With expansion pages on, returns one index after the last adapter page; adapter pages 0..4
	 * give 5.
	 */
	@Override
	public int getRightmostPage() {
		return mEnableExpandBoundsPages ? mRightmostAdapterPage + 1 : mRightmostAdapterPage;
	}

	/**
	 * Shows the resizable frame on the item view itemView that belongs to page
	 * pageIndex. Does nothing while interacting or if pageIndex is not the
	 * current page.
	 */
	public void showResizableFrame(PageItemView itemView, int pageIndex) {
		if (!isInteracting() && getCurrentPage() == pageIndex) {
			final PageView pageView = findPage(pageIndex);
			if (pageView != null) {
				// attachTo reports whether the frame moved, and the scene is redrawn only in that
				// case.
				boolean moved = mResizableFrame.attachTo(itemView, pageView);
				if (moved) {
					getScene().invalidate();
				}
			}
		}
	}

	/**
	 * Always invalidates the scene, even if no frame was attached.
	 */
	public void hideResizableFrame() {
		mResizableFrame.detach();
		getScene().invalidate();
	}

	/**
	 * Moves the scrollable content to the grid position and sets depth to mZoomPosition times this
	 * view's depth. When a transition is wanted and one is set, pages are laid out with it;
	 * unlisted values fall back to the flat layout. The scene is invalidated in every case.
	 */
	private void updatePagePosition(boolean wantTransition) {
		mScrollableContent.setPosition(mGridHorizontalPosition, mGridVerticalPosition);
		final float zoomOffsetZ = mZoomPosition * getDepth();
		setLocationZ(zoomOffsetZ);
		if (wantTransition && mCurrentPageTransition != null) {
			switch (mCurrentPageTransition) {
			case FLOW:
				pageTransitionFlow();
				break;
			case CONCAVE:
				pageTransitionConcave();
				break;
			case CONVEX:
				pageTransitionConvex();
				break;
			case WINDMILL:
				pageTransitionWindmill();
				break;
			default:
				pageTransitionFlat();
				break;
			}
		}
		getScene().invalidate();
	}

	/**
	 * Always asks for the transition, whatever value the argument has.
	 */
	@Override
	protected void updateFromTouch(boolean wantTransition) {
		updatePagePosition(true);
	}

	/**
	 * Puts every page on a flat row. x is the page's distance from the scroll position times the
	 * per-page pixel width; y, z and rotation are cleared and alpha is full. For example, width
	 * 1080 with a fraction modifier of 1.0 and page 2 at scroll 1.5 gives x = 540.
	 */
	private void resetPageTransition() {
		final int nbrPages = mPages.getNbrChildren();
		if (nbrPages > 0) {
			final boolean isZoomed = (mZoomPosition < -0.05f);
			float visibleDistancePerPage;
			float scrollableWidthInPixels = getWidth();
			if (isZoomed) {
				visibleDistancePerPage = mZoomedVisibleDistancePerPageModifier;
				scrollableWidthInPixels *= mZoomedScreenFractionPerPageModifier;
			} else {
				visibleDistancePerPage = mVisibleDistancePerPageModifier;
				scrollableWidthInPixels *= mScreenFractionPerPageModifier;
			}
			for (int i = 0; i < nbrPages; ++i) {
				final PageView pageView = mPages.getChild(i);
				final float distanceInFractionOfPages = pageView.getPagePosition() - getScrollPosition();
				pageView.setOnScreen(Math.abs(distanceInFractionOfPages) < visibleDistancePerPage);
				pageView.setX(distanceInFractionOfPages * scrollableWidthInPixels);
				pageView.setY(0);
				pageView.setZ(0);
				pageView.setDescendantAlpha(1.f);
				pageView.setRotation(0, 0, 0);
			}
		}
	}

	/**
	 * Same row layout as the reset, but off-screen pages more than two pages away are skipped
	 * entirely. Alpha is 1.3 minus the distance, capped at 1, so a page 0.5 away gets 0.8. Content
	 * fades only for on-screen pages in landscape. Buttons use 3 - 1/alpha, which is 1.75 at alpha
	 * 0.8.
	 */
	private void pageTransitionFlat() {
		final int nbrPages = mPages.getNbrChildren();

		if (nbrPages > 0) {
			final boolean isZoomed = (mZoomPosition < -0.05f);
			float visibleDistancePerPage;
			float scrollableWidthInPixels = getWidth();
			if (isZoomed) {
				visibleDistancePerPage = mZoomedVisibleDistancePerPageModifier;
				scrollableWidthInPixels *= mZoomedScreenFractionPerPageModifier;
			} else {
				visibleDistancePerPage = mVisibleDistancePerPageModifier;
				scrollableWidthInPixels *= mScreenFractionPerPageModifier;
			}

			for (int i = 0; i < nbrPages; ++i) {
				final PageView pageView = mPages.getChild(i);
				final float distanceInFractionOfPages = pageView.getPagePosition() - getScrollPosition();
				final float distanceAbsoluteNumberOfPages = Math.abs(distanceInFractionOfPages);
				final boolean onscreen = distanceAbsoluteNumberOfPages < visibleDistancePerPage;
				pageView.setOnScreen(onscreen);
				if (!onscreen && (distanceAbsoluteNumberOfPages > 2)) {
					continue;
				}

				pageView.setY(0f);
				pageView.setX(distanceInFractionOfPages * scrollableWidthInPixels);

				final float alpha = Math.min(1.3f - distanceAbsoluteNumberOfPages, 1.0f);
				if (onscreen && LayoutUtils.isLandscape(mScene)) {
					pageView.setDescendantAlpha(alpha);
				} else {
					pageView.setDescendantAlpha(1.f);
				}
				if (mFadePageButtons) {
					updateEditButtonsTransparency(pageView, 3 - 1 / alpha);
				}

			}
		}
	}

	/**
	 * Places pages on a circle with a radius of 1.3 times the content width, at 45 degrees per
	 * page. z = radius·cos − radius pushes side pages back and x = radius·sin spreads them out. A
	 * distance of 0.5 gives 22.5°, x ≈ 0.383·radius and z ≈ −0.076·radius.
	 */
	private void pageTransitionConvex() {
		final int nbrPages = mPages.getNbrChildren();
		if (nbrPages > 0) {
			final float radius = mScrollableContent.getWidth() * 1.3f;
			final boolean landscape = LayoutUtils.isLandscape(mScene);
			final boolean isZoomed = (mZoomPosition < -0.05f);

			float visibleDistanceMaxInDegrees;
			float finishZoomingOutThreshold;
			// Past finishZoomingOutThreshold, pages fade linearly to zero at
			// visibleDistanceMaxInDegrees. In portrait both values are equal, so there is no fade
			// band. Landscape fades from 30° to 44° unzoomed and from 30° to 50° zoomed.
			final float pageChangeThreshold = 44;
			if (landscape) {
				finishZoomingOutThreshold = 30;
				if (isZoomed) {
					visibleDistanceMaxInDegrees = 50;
				} else {
					visibleDistanceMaxInDegrees = pageChangeThreshold;
				}
			} else {
				if (isZoomed) {
					finishZoomingOutThreshold = 55;
				} else {
					finishZoomingOutThreshold = pageChangeThreshold;
				}
				if (isZoomed) {
					visibleDistanceMaxInDegrees = 55;
				} else {
					visibleDistanceMaxInDegrees = pageChangeThreshold;
				}
			}

			for (int i = 0; i < nbrPages; ++i) {
				final PageView pageView = mPages.getChild(i);
				final float distance = pageView.getPagePosition() - getScrollPosition();
				final float distanceInDegrees = distance * 45;
				float distanceInDegreesAbsolute = Math.abs(distanceInDegrees);
				final boolean onscreen = distanceInDegreesAbsolute < visibleDistanceMaxInDegrees;
				pageView.setOnScreen(onscreen);
				// Off-screen pages within two pages are still placed flat at distance·radius with
				// no rotation. Those further away keep their last transform.
				if (!onscreen) {
					if (Math.abs(distance) <= 2) {
						// The constant converts degrees to radians.
						float cos = (float) Math.cos(distanceInDegrees * 0.017453292f);
						pageView.setY(0);
						pageView.setZ(cos * radius - radius);
						pageView.setX(distance * radius);
						pageView.setRotation(0, 0, 0);
					}
					continue;
				}
				float cos = (float) Math.cos(distanceInDegrees * 0.017453292f);
				float sin = (float) Math.sin(distanceInDegrees * 0.017453292f);

				pageView.setY(0);
				pageView.setZ(cos * radius - radius);
				pageView.setX(sin * radius);

				pageView.setRotation(0, distanceInDegrees, 0);

				// In landscape zoomed at 40°, alphaFactor is 10 and alpha is 1 − 10/20 = 0.5.
				if (distanceInDegreesAbsolute > finishZoomingOutThreshold) {
					final float alphaFactor = distanceInDegreesAbsolute - finishZoomingOutThreshold;
					final float alpha = 1f - alphaFactor / (visibleDistanceMaxInDegrees - finishZoomingOutThreshold);
					pageView.setDescendantAlpha(alpha);
					if (mFadePageButtons) {
						updateEditButtonsTransparency(pageView, 3 - 1 / alpha);
					}
				} else {
					pageView.setDescendantAlpha(1f);
					if (mFadePageButtons) {
						updateEditButtonsTransparency(pageView, 1);
					}
				}
			}
		}
	}

	/**
	 * Uses 45 degrees per page (180·d/4) and a radius of 1.3 times the content width, but z =
	 * radius − radius·cos brings side pages forward and the y rotation has the opposite sign to
	 * convex. On screen means within ±55° in any orientation. The thresholds below only drive
	 * button fading; page content alpha is not touched here.
	 */
	private void pageTransitionConcave() {
		final int nbrPages = mPages.getNbrChildren();
		final boolean landscape = LayoutUtils.isLandscape(mScene);
		final boolean isZoomed = (mZoomPosition < -0.05f);

		float visibleDistanceMaxInDegrees;
		float finishZoomingOutThreshold;
		final float pageChangeThreshold = 44;
		if (landscape) {
			finishZoomingOutThreshold = 30;
			if (isZoomed) {
				visibleDistanceMaxInDegrees = 50;
			} else {
				visibleDistanceMaxInDegrees = pageChangeThreshold;
			}
		} else {
			if (isZoomed) {
				finishZoomingOutThreshold = 55;
			} else {
				finishZoomingOutThreshold = pageChangeThreshold;
			}
			if (isZoomed) {
				visibleDistanceMaxInDegrees = 55;
			} else {
				visibleDistanceMaxInDegrees = pageChangeThreshold;
			}
		}

		if (nbrPages > 0) {
			final float radius = mScrollableContent.getWidth() * 1.3f;

			for (int i = 0; i < nbrPages; ++i) {
				final PageView pageView = mPages.getChild(i);
				final float distance = pageView.getPagePosition() - getScrollPosition();
				final float distanceInDegrees = 180.f * distance / 4.f;
				final boolean onScreen = distanceInDegrees > -55.f && distanceInDegrees < 55.f;
				pageView.setOnScreen(onScreen);
				if (mFadePageButtons) {
					if (onScreen) {
						float distanceInDegreesAbsolute = Math.abs(distanceInDegrees);
						if (distanceInDegreesAbsolute > finishZoomingOutThreshold) {
							final float alphaFactor = distanceInDegreesAbsolute - finishZoomingOutThreshold;
							final float alpha = 1f - alphaFactor
									/ (visibleDistanceMaxInDegrees - finishZoomingOutThreshold);
							updateEditButtonsTransparency(pageView, 3 - 1 / alpha);
						} else {
							updateEditButtonsTransparency(pageView, 1);
						}
					}
				}
				if (!onScreen && (Math.abs(distance) > 2)) {
					continue;
				}
				final float cos = (float) Math.cos(distanceInDegrees * 0.017453292f);
				final float sin = (float) Math.sin(distanceInDegrees * 0.017453292f);

				pageView.setX(sin * radius);
				pageView.setY(0);
				pageView.setZ(-cos * radius + radius);
				pageView.setRotation(0, -distanceInDegrees, 0);
			}
		}

	}

	/**
	 * Rotates pages about the z axis on a circle three times the content width, about 25.7 degrees
	 * per page (180/7). y = radius − radius·cos offsets side pages vertically. Distance uses the
	 * child slot (leftmost page plus i) rather than getPagePosition, so page position offsets have
	 * no effect here. Buttons stay fully opaque.
	 */
	private void pageTransitionWindmill() {
		final int nbrPages = mPages.getNbrChildren();
		if (nbrPages > 0) {

			final float radius = mScrollableContent.getWidth() * 3;
			final int firstPageIndex = getLeftmostPage();

			for (int i = 0; i < nbrPages; ++i) {
				final PageView pageView = mPages.getChild(i);
				final float distance = firstPageIndex + i - getScrollPosition();
				final float distanceInDegrees = 180.f * distance / 7.f;
				final boolean onScreen = distanceInDegrees > -55.f && distanceInDegrees < 55.f;
				pageView.setOnScreen(onScreen);
				if (!onScreen && (Math.abs(distance) > 2)) {
					continue;
				}

				final float cos = (float) Math.cos(distanceInDegrees * 0.017453292f);
				final float sin = (float) Math.sin(distanceInDegrees * 0.017453292f);

				pageView.setX(sin * radius);
				pageView.setY(-cos * radius + radius);
				pageView.setZ(0);

				pageView.setRotation(0, 0, -distanceInDegrees);
				updateEditButtonsTransparency(pageView, 1);
			}
		}
	}

	/**
	 * 45 degrees per page on a radius of 1.5 times the content width. z recedes as in convex and
	 * the y rotation is reversed. Pages are visible within ±45°. Alpha falls with the square of
	 * the angle, 1 − θ²/2025, giving 0 at 45° and 0.75 at 22.5°.
	 */
	private void pageTransitionFlow() {
		final int nbrPages = mPages.getNbrChildren();
		if (nbrPages > 0) {
			final float radius = mScrollableContent.getWidth() * 1.5f;
			for (int i = 0; i < nbrPages; ++i) {
				final PageView pageView = mPages.getChild(i);
				final float distance = pageView.getPagePosition() - getScrollPosition();
				final float distanceInDegrees = 180.f * distance / 4.f;
				final boolean onScreen = distanceInDegrees > -45.f && distanceInDegrees < 45.f;
				pageView.setOnScreen(onScreen);
				if (!onScreen && (Math.abs(distance) > 2)) {
					continue;
				}

				final float cos = (float) Math.cos(distanceInDegrees * 0.017453292f);
				final float sin = (float) Math.sin(distanceInDegrees * 0.017453292f);

				pageView.setX(sin * radius);
				pageView.setY(0);
				pageView.setZ(cos * radius - radius);
				pageView.setRotation(0, -distanceInDegrees, 0);

				final float alpha = 1 - Math.abs(distanceInDegrees * distanceInDegrees) / 2025.f;
				pageView.setDescendantAlpha(alpha);

				updateEditButtonsTransparency(pageView, 1);
			}

		}
	}

	/**
	 * centerIndex is the child slot of pageIndex: with leftmost page -1 and pageIndex -1 it is 0,
	 * the left expansion page. A temporary full-grid desktop page is added with visible but
	 * untouchable buttons. If the page count is below the maximum minus one, the expansion page
	 * slides outward by one page position, left for slot 0 and right otherwise. If not, its
	 * content fades out.
	 */
	public void runAddPageAnimation(final int pageIndex, final Animation.Listener animationListener) {
		final int centerIndex = pageIndex - getLeftmostPage();

		final PageView expandBoundsPageView = mPages.getChild(centerIndex);
		final float width = mScrollableContent.getWidth();
		final float height = mScrollableContent.getHeight();
		final int cellWidth = mGrid.getCellWidth() * mGrid.getNumCols();
		final int cellHeight = mGrid.getCellHeight() * mGrid.getNumRows();
		final PageView addedPageView = createDesktopPageView(getScene(), pageIndex, width, height, cellWidth,
				cellHeight);

		final SelectHomePageView homePageView = (SelectHomePageView) addedPageView
				.findById(R.id.view_id_select_home_view);
		homePageView.setVisible(true);
		homePageView.getButton().setTouchEnabled(false);
		final DeletePageButton deletePageView = (DeletePageButton) addedPageView.findById(R.id.view_id_delete_page_view);
		deletePageView.getButton().setTouchEnabled(false);
		mPages.addChild(addedPageView);

		Animation expandPageAnimation;
		if (getPageCount() < mAdapter.getMaximumNumberOfPages() - 1) {
			expandPageAnimation = new Animation(300) {
				@Override
				public void onUpdate(float factor, float deltaTime) {
					expandBoundsPageView.setPagePositionOffset(centerIndex == 0 ? -factor : factor);
					updateFromTouch();
				}
			};
		} else {
			expandPageAnimation = new Animation(300) {
				@Override
				public void onUpdate(float factor, float deltaTime) {
					expandBoundsPageView.getContent().setDescendantAlpha(1.f - factor);
					updateFromTouch();
				}
			};
		}
		expandPageAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
		mScene.addTask(expandPageAnimation);

		// The temporary page flies in from z −800 while fading in over 300 ms and is removed from
		// the scene when it finishes. The caller's listener is added after that removal listener.
		ComponentAnimation addedPageViewAnimation = new ComponentAnimation(addedPageView.getContent(), 300);
		addedPageViewAnimation.setZ(-800, 0);
		addedPageViewAnimation.setDescendantAlpha(0, 1);
		addedPageViewAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
		addedPageViewAnimation.addListener(new Animation.Listener.Adapter() {
			@Override
			public void onFinish(Animation animation) {
				mScene.removeChild(addedPageView);
			}
		});

		if (animationListener != null) {
			addedPageViewAnimation.addListener(animationListener);
		}
		mScene.addTask(addedPageViewAnimation);
	}

	/**
	 * Ignored when no page is given or a deletion is already running. Touch and item animations
	 * stay off until the animation ends. The finish callback then runs the page's onRemove, tells
	 * the caller, optionally re-enables expansion pages, makes the content visible again, clears
	 * the guard and restores touch, in that order.
	 */
	public void runDeletePageAnimation(PageView pageViewToDelete, final DeletePageAnimationFinishedListener listener,
			final boolean addExpandBoundsPages) {
		if (pageViewToDelete == null || mPageViewToDelete != null) {
			return;
		}
		mScene.disableTouch();
		enableItemAnimations(false);
		mPageViewToDelete = pageViewToDelete;
		DeletePageAnimation removePageAnimation = new DeletePageAnimation(mPageViewToDelete);
		removePageAnimation.addListener(new Animation.Listener.Adapter() {

			@Override
			public void onFinish(Animation animation) {
				mPageViewToDelete.onRemove();
				if (listener != null) {
					listener.onAnimationFinished();
				}
				if (addExpandBoundsPages) {
					addExpandBoundsPages();
				}
				mPageViewToDelete.setContentVisible(true);
				mPageViewToDelete = null;
				mScene.enableTouch();
			}

		});
		mScene.addTask(removePageAnimation);
	}

	public void setZoomLevel(DesktopZoomLevel level, boolean animate) {
		setZoomLevel(level, animate, null);
	}

	/**
	 * Does nothing when the level is unchanged. Zooming out means moving to a higher ordinal. The
	 * lower bound is the shallower of the old and new levels and the upper bound the deeper, so
	 * NONE to HIGH interpolates NONE at progress 0 to HIGH at progress 1. Because the two levels
	 * differ, the lower switch never sees HIGH and the upper switch never sees NONE.
	 */
	public void setZoomLevel(DesktopZoomLevel zoomLevel, boolean animate, DynamicsTask.Listener listener) {
		final DesktopZoomLevel oldLevel = mCurrentZoomLevel;
		if (oldLevel == zoomLevel) {
			return;
		}
		mAnimateBackgroundAlphaWhenZooming = zoomLevel == DesktopZoomLevel.NONE || oldLevel == DesktopZoomLevel.NONE;
		final boolean zoomingOut = zoomLevel.ordinal() > oldLevel.ordinal();
		final DesktopZoomLevel lowerBoundZoomLevel = zoomingOut ? oldLevel : zoomLevel;
		final DesktopZoomLevel upperBoundZoomLevel = zoomingOut ? zoomLevel : oldLevel;

		switch (lowerBoundZoomLevel) {
		case NONE:
			mZoomAnimHorizontalPositionLowerBound = mNoZoomGridHorizontalPosition;
			mZoomAnimVerticalPositionLowerBound = mNoZoomGridVerticalPosition;
			mZoomAnimDepthLowerBound = 0;
			break;
		case LOW:
			mZoomAnimHorizontalPositionLowerBound = mLowZoomHorizontalPosition;
			mZoomAnimVerticalPositionLowerBound = mLowZoomVerticalPosition;
			mZoomAnimDepthLowerBound = mLowZoomDepth;
			break;
		default:
			throw new IllegalStateException();
		}
		switch (upperBoundZoomLevel) {
		case LOW:
			mZoomAnimHorizontalPositionUpperBound = mLowZoomHorizontalPosition;
			mZoomAnimVerticalPositionUpperBound = mLowZoomVerticalPosition;
			mZoomAnimDepthUpperBound = mLowZoomDepth;
			break;
		case HIGH:
			mZoomAnimHorizontalPositionUpperBound = mHighZoomHorizontalPosition;
			mZoomAnimVerticalPositionUpperBound = mHighZoomVerticalPosition;
			mZoomAnimDepthUpperBound = mHighZoomDepth;
			break;
		default:
			throw new IllegalStateException();
		}

		// True exactly when the lower bound is NONE, since the upper bound is then always LOW or
		// HIGH.
		mShouldZoomAnimateBackplateAlpha = lowerBoundZoomLevel.ordinal() <= DesktopZoomLevel.NONE.ordinal()
				&& upperBoundZoomLevel.ordinal() > DesktopZoomLevel.NONE.ordinal();

		// Listeners from an earlier zoom change are dropped, so only the new caller's listener
		// hears about this one.
		mZoomTask.clearListeners();

		if (listener != null) {
			mZoomTask.addListener(listener);
		}

		// Stored before animating, so getZoomLevel already reports the target while the animation
		// runs.
		mCurrentZoomLevel = zoomLevel;

		// Start from the zoom extreme opposite to the target, 0 when zooming
		// out and 1 when zooming in.
		if (zoomingOut) {
			mZoomTask.getDynamics().setValue(0.f);
			zoomTo(1.f, animate);
		} else {
			mZoomTask.getDynamics().setValue(1.f);
			zoomTo(0.f, animate);
		}
	}

	public void setDesiredPortraitZoomLevel(DesktopZoomLevel zoomLevel) {
		mPortraitZoomLevel = zoomLevel;
	}

	public void setDesiredLandscapeZoomLevel(DesktopZoomLevel zoomLevel) {
		mLandscapeZoomLevel = zoomLevel;
	}

	public DesktopZoomLevel getZoomLevel() {
		return mCurrentZoomLevel;
	}

	/**
	 * Progress 0 is the lower bound and 1 the upper. From NONE to LOW at progress 0.5, depth is
	 * half of mLowZoomDepth and the grid sits halfway between the two positions. When backplate
	 * alpha animates, every child must be a BackplatePageView. Background alpha follows the
	 * progress, clamped to 0..1, only with dimming on and NONE at one end of the change.
	 */
	@Override
	protected void onZoomUpdated(float zoomProgress) {
		mZoomPosition = Utils.linear(mZoomAnimDepthLowerBound, mZoomAnimDepthUpperBound, zoomProgress);
		final float x = Utils.linear(mZoomAnimHorizontalPositionLowerBound, mZoomAnimHorizontalPositionUpperBound,
				zoomProgress);
		setGridHorizontalPosition(x);
		final float y = Utils.linear(mZoomAnimVerticalPositionLowerBound, mZoomAnimVerticalPositionUpperBound,
				zoomProgress);
		setGridVerticalPosition(y);
		if (mShouldZoomAnimateBackplateAlpha) {
			final int nbrPages = mPages.getNbrChildren();
			for (int i = 0; i < nbrPages; ++i) {
				final BackplatePageView pageView = (BackplatePageView) mPages.getChild(i);
				pageView.setBackplateAlpha(zoomProgress);
			}
		}
		if (mBackgroundDimmingEnabled) {
			if (mAnimateBackgroundAlphaWhenZooming) {
				mBackgroundAlpha = MathUtil.clamp(zoomProgress, 0f, 1f);
			}
		}
		updateFromTouch();
	}

	/**
	 * Listeners run in registration order and receive screen coordinates from the backplate touch
	 * area.
	 */
	private void notifyLongPress(float x, float y) {
		for (final DesktopViewTouchListener listener : mTouchListeners) {
			listener.onLongPress(x, y);
		}
	}

	private void notifyClick(float x, float y) {
		for (final DesktopViewTouchListener listener : mTouchListeners) {
			listener.onClick(x, y);
		}
	}

	private void notifySecondaryClick(float x, float y) {
		for (final DesktopViewTouchListener listener : mTouchListeners) {
			listener.onSecondaryClick(x, y);
		}
	}

	/**
	 * Bounds follow the current page range, including expansion pages. If the default page differs
	 * from the current page, the controller moves there in one begin, move and end sequence.
	 */
	@Override
	protected void adjustScrollBounds() {
		if (mScrollController != null) {
			mScrollController.setBounds(getLeftmostPage(), getRightmostPage());
			int defaultPage = getDefaultPage();
			if (defaultPage != getCurrentPage()) {
				mScrollController.moveBegin();
				mScrollController.moveTo(defaultPage);
				mScrollController.moveEnd();
			}
		}
	}

	/**
	 * Items added while zoomed start untouchable. Only the item with the watched id reaches the
	 * change listener.
	 */
	@Override
	protected void onPageItemViewAdded(PageItemView itemView) {
		super.onPageItemViewAdded(itemView);
		if (mCurrentZoomLevel != DesktopZoomLevel.NONE) {
			itemView.setTouchable(false);
		}
		if (mItemViewChangeListener != null) {
			long id = itemView.getItem().getUniqueId();
			if (id == mItemViewChangeListenId) {
				mItemViewChangeListener.onPageItemViewAdded(itemView);
			}
		}
	}

	@Override
	protected void onPageItemViewRemoved(PageItemView itemView) {
		super.onPageItemViewRemoved(itemView);
		if (mItemViewChangeListener != null) {
			long id = itemView.getItem().getUniqueId();
			if (id == mItemViewChangeListenId) {
				mItemViewChangeListener.onPageItemViewRemoved(itemView);
			}
		}
	}

	/**
	 * Rewires the buttons on every desktop page once a content update has finished.
	 */
	@Override
	protected void onContentChangedUpdateFinished() {
		final int nbrPages = mPages.getNbrChildren();
		for (int i = 0; i < nbrPages; ++i) {
			final PageView page = mPages.getChild(i);
			if (page instanceof DesktopPageView) {
				setupPageButtons((DesktopPageView) page);
			}
		}
	}

	@Override
	protected void onPageItemViewUpdated(PageItemView itemView) {
		super.onPageItemViewUpdated(itemView);
		if (mItemViewChangeListener != null) {
			long itemId = itemView.getItem().getUniqueId();
			if (itemId == mItemViewChangeListenId) {
				mItemViewChangeListener.onPageItemViewUpdated(itemView);
			}
		}
	}

	/**
	 * Only one item is watched at a time; a new call replaces both the id and the listener.
	 * removePageItemViewListener drops the listener but keeps the old id.
	 */
	public void setPageItemViewListener(long itemId, DesktopItemViewChangeListener listener) {
		mItemViewChangeListenId = itemId;
		mItemViewChangeListener = listener;

	}

	public void removePageItemViewListener() {
		mItemViewChangeListener = null;
	}

	/**
	 * A cancelled gesture snaps to the nearest page, and a release starts hiding scroll backplates
	 * over 400 ms. Other events are ignored.
	 */
	@Override
	public void onGestureEvent(GestureDetector gestureDetector, GestureDetector.GestureEvent action) {
		switch (action) {
		case CANCELED:
			snapToClosestPage();
			break;
		case RELEASED:
			hideScrollBackplate(400);
			break;
		}
	}

	/**
	 * Runs only while backplates are hidden. ScrollListener calls it at scroll start, and only
	 * unzoomed with a transition other than flat.
	 */
	void showScrollBackplate() {
		if (!mScrollBackplateVisible) {
			mScrollBackplateVisible = true;
			int nbrPages = mPages.getNbrChildren();
			int currentPage = getCurrentPage();
			for (int i = 0; i < nbrPages; ++i) {
				PageView pageView = mPages.getChild(i);
				if (pageView instanceof DesktopPageView) {
					DesktopPageView desktopPage = (DesktopPageView) pageView;
					// Only show the scroll backplate for pages at most two
					// pages away from the current page.
					if (Math.abs(desktopPage.getPageIndex() - currentPage) <= 2) {
						desktopPage.showScrollBackplate();
					}
				}
			}
		}
	}

	/**
	 * Hides the backplate on every desktop page, whatever its distance, so every page shown
	 * earlier is covered.
	 */
	void hideScrollBackplate(long duration) {
		if (mScrollBackplateVisible) {
			mScrollBackplateVisible = false;
			int nbrPages = mPages.getNbrChildren();
			for (int i = 0; i < nbrPages; ++i) {
				PageView pageView = mPages.getChild(i);
				if (pageView instanceof DesktopPageView) {
					DesktopPageView desktopPage = (DesktopPageView) pageView;
					desktopPage.hideScrollBackplate(duration);
				}
			}
		}
	}

	/**
	 * Scales the top byte of the background colour by mBackgroundAlpha. For 0x80102030 at alpha
	 * 0.5: 128·0.5 = 64, giving 0x40102030 with the RGB unchanged. The unsigned shift keeps the
	 * byte positive. The colour is drawn before the children.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (mBackgroundDimmingEnabled) {
			final int alpha = (int) (mBackgroundAlpha * (mBackgroundColor >>> 24));
			final int newColor = (mBackgroundColor & 0x00ffffff) | (alpha << 24);
			canvas.drawColor(newColor);
		}

		super.onDraw(canvas);
	}

	/**
	 * Clearing the zoom flag stops later zoom updates from overwriting this value until a
	 * setZoomLevel call with NONE at one end.
	 */
	public void setBackgroundAlpha(float alpha) {
		mAnimateBackgroundAlphaWhenZooming = false;
		mBackgroundAlpha = alpha;

	}

	public boolean isDimmingEnabled() {
		return mBackgroundDimmingEnabled;
	}

	/**
	 * Forwards the down swipe to every touch listener.
	 */
	@Override
	public void onDownSwipe() {
		for (final DesktopViewTouchListener listener : mTouchListeners) {
			listener.onDownSwipe();
		}
	}

	public interface DeletePageAnimationFinishedListener {
		void onAnimationFinished();
	}

	/**
	 * Turns scroll controller callbacks into layout. A start cancels the touch on the scrollable
	 * content and remembers the page, a move updates the position, and a stop announces page
	 * changes for accessibility and hides backplates.
	 */
	private class ScrollListener extends ListTouchHelper.Listener.Adapter {
		/**
		 * Page at the start of the current scroll. MIN_VALUE means a stop without an earlier start
		 * counts as a page change.
		 */
		int mCurrentPage = Integer.MIN_VALUE;

		@Override
		public void onMoveStarted(float scrollPos, float velocity) {
			notifyInteractionStart();
			mScene.cancelTouch(mScrollableContent);

			mCurrentPage = getCurrentPage();
			if (mCurrentZoomLevel == DesktopZoomLevel.NONE
					&& mCurrentPageTransition != UserSettings.PageTransition.FLAT) {
				showScrollBackplate();
			}
		}

		@Override
		public void onMove(float scrollPos, float velocity) {
			// Identical positions are skipped. While a zoom is active, backplates shown at the
			// start are hidden within 50 ms.
			if (scrollPos != mScrollPosition) {
				setScrollPosition(scrollPos);
				updateFromTouch();
				if (mScrollBackplateVisible && mCurrentZoomLevel != DesktopZoomLevel.NONE) {
					hideScrollBackplate(50);
				}

			}
		}

		/**
		 * The announcement gives the 1-based position within the adapter range plus the page
		 * count; leftmost 0 and page 2 gives position 3. Pages outside that range get a separate
		 * announcement only while expansion pages are on.
		 */
		@Override
		public void onStop(float scrollPos) {
			final Accessibility accessibility = mScene.getAccessibility();
			final int page = getCurrentPage();
			if (accessibility.isEnabled() && mCurrentPage != page) {
				if (mLeftmostAdapterPage <= page && page <= mRightmostAdapterPage) {
					accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, String.format(mScene.getContext()
							.getString(R.string.desktop_accessibility_page_view_format), Math.abs(page
							- mLeftmostAdapterPage) + 1, getPageCount()));
				} else if (mEnableExpandBoundsPages) {
					accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
							mScene.getContext().getString(R.string.desktop_accessibility_bound_expanded));
				}
			}
			if (mScrollBackplateVisible) {
				hideScrollBackplate(400);
			}
			mCurrentPage = page;
			notifyInteractionEnd();
		}
	}

	/**
	 * Combines a 300 ms fade of the page from z 0 to −800 with either a slide of the later pages
	 * or, when an edge page is deleted, a move of the current page. After the fade, the content's
	 * z and alpha are reset while it stays invisible until the outer finish callback calls
	 * setContentVisible.
	 */
	private class DeletePageAnimation extends AnimationSet {

		public DeletePageAnimation(final PageView pageViewToDelete) {
			final ComponentAnimation fadePageOutAnimation = new ComponentAnimation(pageViewToDelete.getContent(), 300);
			fadePageOutAnimation.setZ(0, -800);
			fadePageOutAnimation.setDescendantAlpha(1, 0);
			fadePageOutAnimation.setInvisibleOnEnd(true);
			fadePageOutAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
			fadePageOutAnimation.addListener(new Animation.Listener.Adapter() {
				@Override
				public void onFinish(Animation animation) {
					final Component pageViewContent = pageViewToDelete.getContent();
					pageViewContent.setZ(0.f);
					pageViewContent.setDescendantAlpha(1.f);
				}
			});
			addAnimation(fadePageOutAnimation);
			final int pageIndex = pageViewToDelete.getPageIndex();
			final boolean edgePageDeleted = pageIndex == mRightmostAdapterPage
					|| pageIndex == mLeftmostAdapterPage;
			if (!edgePageDeleted) {
				// Every page after the deleted one shifts left by up to one page position, and
				// offsets return to 0 at the end. startIndex maps the page index to a child slot:
				// leftmost -1 and deleted page 2 give slot 4.
				final Animation movePagesLeftAnimation = new Animation(300, 100) {
					@Override
					public void onUpdate(float progress, float timeDelta) {
						final int startIndex = pageIndex + 1 - getLeftmostPage();
						final int endIndex = getRightmostPage() - getLeftmostPage();
						final float amount = -progress;
						for (int i = startIndex; i <= endIndex; ++i) {
							mPages.getChild(i).setPagePositionOffset(amount);
						}
						updateFromTouch();
					}

					@Override
					public void onFinish() {
						final int startIndex = pageIndex + 1 - getLeftmostPage();
						final int endIndex = getRightmostPage() - getLeftmostPage();
						for (int i = startIndex; i <= endIndex; ++i) {
							mPages.getChild(i).setPagePositionOffset(0);
						}
					}

				};
				movePagesLeftAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
				addAnimation(movePagesLeftAnimation);
			} else {
				// For an edge page, the view moves one page inward only if the scroll position is
				// within one page of that edge. Deleting rightmost page 4 while at 3.5 moves to
				// page 3. Otherwise it targets the current page, and a null animation adds
				// nothing.
				final float scrollPos = getScrollPosition();
				int movePage = getCurrentPage();
				if (pageIndex == mRightmostAdapterPage && scrollPos > mRightmostAdapterPage - 1) {
					movePage = mRightmostAdapterPage - 1;
				} else if (pageIndex == mLeftmostAdapterPage && scrollPos < mLeftmostAdapterPage + 1) {
					movePage = mLeftmostAdapterPage + 1;
				}
				final Animation setCurrentPageAnimation = createSetCurrentPageAnimation(movePage);
				if (setCurrentPageAnimation != null) {
					addAnimation(setCurrentPageAnimation);
				}
			}

		}

	}

	/**
	 * Callbacks for the single watched item, filtered by unique id in this view.
	 */
	public interface DesktopItemViewChangeListener {

		void onPageItemViewAdded(PageItemView itemView);

		void onPageItemViewRemoved(PageItemView itemView);

		void onPageItemViewUpdated(PageItemView itemView);

	}

}

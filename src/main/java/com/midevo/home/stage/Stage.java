/*
 * Stage builds and wires the home screen's stage: it takes the shared stage model from the
 * application, then creates a presenter, an adapter, a hint position calculator and a view. The
 * dynamic or fixed variant of each is chosen by whether the model is a DynamicStageModel. The
 * adapter is registered as a model observer and the view reports clicks to the presenter.
 * onDestroy undoes that wiring, and updateConfiguration pushes a freshly built grid to the view,
 * adapter and presenter.
 */
package com.midevo.home.stage;

import android.content.Context;

import com.midevo.flix.components.Scene;
import com.midevo.grid.Grid;
import com.midevo.home.DialogHandler;
import com.midevo.home.FragmentHandler;
import com.midevo.home.HomeApplication;
import com.midevo.home.IntentHandler;
import com.midevo.home.LifeCycleBase;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.SearchableModelsWrapper;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.stage.dynamic.DynamicStageAdapter;
import com.midevo.home.stage.dynamic.DynamicStageHintPositionCalculator;
import com.midevo.home.stage.dynamic.DynamicStageModel;
import com.midevo.home.stage.dynamic.DynamicStageView;
import com.midevo.home.stage.fixed.FixedStageAdapter;
import com.midevo.home.stage.fixed.FixedStageHintPositionCalculator;
import com.midevo.home.stage.fixed.FixedStageView;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.transfer.TransferHandler;
import com.midevo.home.transfer.TransferView;

/**
 * Wrapper class to handle a Stage's lifecycle.
 */
public class Stage extends LifeCycleBase {

    private final Scene mScene;
    private StageAdapter mStageAdapter;
    private StagePresenter mStagePresenter;
    private StageView mStageView;
    private final UserSettings mUserSettings;
    private final StageModel mStageModel;

    /**
     * The context must be the HomeApplication itself, or the cast throws ClassCastException. The
     * model comes from the application, so it is shared rather than created here.
     */
    public Stage(Scene scene, Context context, PackageHandler packageHandler, ResourceHandler rh,
            StatisticsManager statisticsManager, Grid grid, TransferView transferView, ItemCreator itemCreator,
            FolderOpener folderOpener, UserSettings userSettings, IntentHandler intentHandler, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler, SearchableModelsWrapper smw) {
        mScene = scene;
        HomeApplication application = (HomeApplication)context;
        mStageModel = application.getStageModel();
        mStageModel.setResourceHandler(rh);
        // Must be set before createPresenter and createStageView, since both pass mUserSettings
        // into the objects they build; assigning it later would hand them null.
        mUserSettings = userSettings;
        createPresenter(packageHandler, statisticsManager, grid, transferView, itemCreator, intentHandler, dialogHandler,
                fragmentHandler, smw);
        mStagePresenter.setFolderOpener(folderOpener);
        // The presenter and adapter must exist before initializeView runs, which is why
        // createPresenter comes first.
        mStageView = createStageView(grid);
        initializeView();
        mStageView.setVisible(true);
    }

    @Override
    public void onDestroy() {
        // Reverses the registrations made in createPresenter and initializeView so the shared
        // model and view stop calling into this stage's objects.
        mStageModel.removeModelObserver(mStageAdapter);
        mStagePresenter.onDestroy();
        mStageView.removeItemClickLister(mStagePresenter);
    }

    @Override
    public void onDetach() {
        // Null check keeps onDetach harmless if it runs before the view exists.
        if (mStageView != null) {
            mStageView.onDetach();
        }
    }

    /**
     * Uses the same instanceof test as createPresenter, so the view always matches the adapter's
     * kind.
     */
    public StageView createStageView(final Grid grid) {
        if (mStageModel instanceof DynamicStageModel) {
            mStageView = new DynamicStageView(mScene, grid, mUserSettings);
        } else {
            mStageView = new FixedStageView(mScene, grid, mUserSettings);
        }

        return mStageView;
    }

    public StageView getView() {
        return mStageView;
    }

    public StageModel getModel() {
        return mStageModel;
    }

    /**
     * Needs createPresenter to have run; otherwise the presenter and adapter are still null.
     */
    public void initializeView() {
        mStageView.addItemClickListener(mStagePresenter);
        mStagePresenter.setView(mStageView);
        mStageView.setAdapter(mStageAdapter);
    }

    /**
     * The transfer view from the constructor arrives here as the TransferHandler. Only the dynamic
     * hint calculator is given the adapter.
     */
    public StagePresenter createPresenter(PackageHandler packageHandler, StatisticsManager statisticsManager, Grid grid,
            TransferHandler transferHandler, ItemCreator itemCreator, IntentHandler intentHandler,
            DialogHandler dialogHandler, FragmentHandler fragmentHandler, SearchableModelsWrapper smw) {
        mStagePresenter = new StagePresenter(mScene, mStageModel, statisticsManager, grid, transferHandler, itemCreator,
                packageHandler, intentHandler, dialogHandler, fragmentHandler, smw, mUserSettings);
        StageHintPositionCalculator hintPositionCalculator;

        if (mStageModel instanceof DynamicStageModel) {
            mStageAdapter = new DynamicStageAdapter(mStageModel, mScene, mStagePresenter, grid);
            hintPositionCalculator = new DynamicStageHintPositionCalculator(mStageAdapter);
        } else {
            mStageAdapter = new FixedStageAdapter(mStageModel, mScene, mStagePresenter, grid);
            hintPositionCalculator = new FixedStageHintPositionCalculator();
        }

        mStagePresenter.setAdapter(mStageAdapter);
        mStagePresenter.setStageHintPositionCalculator(hintPositionCalculator);

        // Once registered, model changes reach the adapter's onModelChanged and related callbacks,
        // which notify the view.
        mStageModel.addModelObserver(mStageAdapter);
        return mStagePresenter;
    }

    public StagePresenter getPresenter() {
        return mStagePresenter;
    }

    /**
     * The grid is rebuilt from current resources; the adapter then recomputes its column count,
     * row count and landscape flag from it.
     */
    public void updateConfiguration() {
        final ResourceManager resourceManager = HomeApplication.getResourceManager(mScene.getContext());
        final Grid grid = StagePresenter.createStageGrid(resourceManager);

        mStageView.updateConfiguration(grid);
        mStageAdapter.updateConfiguration(grid);
        mStagePresenter.updateConfiguration(grid);
    }

    public void addStagePresenterListener(StagePresenter.StagePresenterListener transferViewListener) {
        mStagePresenter.addStagePresenterListener(transferViewListener);
    }
}

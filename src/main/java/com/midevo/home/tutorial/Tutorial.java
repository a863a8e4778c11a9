package com.midevo.home.tutorial;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.flix.util.AnimationSet;
import com.midevo.home.presenter.HomeAnimationUtils;

import java.util.ArrayList;

/**
 * Coordinates the route of the tutorial you wish to display.
 */
public class Tutorial {

    /**
     * Listener for tutorial start / finish.
     */
    public interface TutorialListener {

        /**
         * Called when the tutorial is started.
         */
        void onTutorialStart();

        /**
         * Called when the tutorial has finished and been removed from view.
         */
        void onTutorialFinished();
    }

    /**
     * Order in which switchPage moves through mPages: NEXT raises the index and BACK lowers it.
     */
    public enum Direction {
        NEXT,
        BACK
    }

    protected final Scene mScene;
    private final Component mView;
    /**
     * Pages are shown in the order they were added; null pages are never stored.
     */
    private final ArrayList<TutorialPage> mPages = new ArrayList<TutorialPage>();
    private TutorialListener mTutorialListener;

    private TutorialPage mCurrentPage;
    private int mCurrentIndex;
    /**
     * Once set, start() does nothing, so a finished tutorial cannot be restarted on the same
     * instance.
     */
    private boolean mTutorialFinished;
    /**
     * Only set to true when a listener was present at start(), so isInProgress() stays false for a
     * tutorial without a listener.
     */
    private boolean mTutorialInProgress;
    /**
     * Guards against overlapping switches: back presses and page-finished events are ignored while
     * a slide or fade animation runs.
     */
    private boolean mAnimationRunning;

    private final TutorialPage.TutorialPageListener mPageListener = new TutorialPage.TutorialPageListener() {

        @Override
        public void onPageFinished() {
            // A click during an animation is dropped rather than queued.
            if (!mAnimationRunning) {
                switchPage(Direction.NEXT);
            }
        }
    };

    protected Tutorial(Scene scene, Component toAddAfter) {
        mScene = scene;
        mView = new Component(mScene) {

            @Override
            public void onAddedTo(Component parent) {
                super.onAddedTo(parent);
                setSizeToParent();
            }
        };

        // Falls back to adding on top with a fixed order when the anchor is absent, so the
        // tutorial still appears above the scene content.
        if (toAddAfter == null || !mScene.hasChild(toAddAfter)) {
            mView.setOrder(100.0f);
            mScene.addChild(mView);
        } else {
            mScene.addChildAfter(toAddAfter, mView);
        }
    }

    /**
     * Adds a {@link TutorialPage} to display. Please note that order of arrival is the order the
     * pages will be displayed in.
     *
     * @param page The page to add.
     */
    protected void addTutorialPage(TutorialPage page) {
        if (page != null) {
            mPages.add(page);
        }
    }

    /**
     * Adds a {@link TutorialListener} to be notified on tutorial start / finish events.
     *
     * @param listener The listener to add.
     */
    public void setTutorialListener(TutorialListener listener) {
        mTutorialListener = listener;
    }

    /**
     * Starts the tutorial view. Will set {@link TutorialPage} in order to start the access to the
     * route of tutorial pages.
     */
    public void start() {
        // Runs only once per tutorial and only when there is at least one page; repeated calls
        // while a page is shown do nothing.
        if (mCurrentPage == null && !mTutorialFinished && mPages.size() > 0) {
            if (mTutorialListener != null) {
                mTutorialInProgress = true;
                mTutorialListener.onTutorialStart();
            }

            mCurrentIndex = 0;
            mCurrentPage = mPages.get(mCurrentIndex);

            // No outgoing page on the first show, so there is nothing to detach and no slide
            // animation.
            preparePageSwitch(null, mCurrentPage);
            mScene.invalidate();
        }
    }

    /**
     * Layouts this component.
     */
    public void layout() {
        mView.setSizeToParent();
        // The view is removed from the scene when the tutorial finishes, so layout adds it back if
        // it is missing.
        if (mScene.getChildIndex(mView) == -1) {
            mScene.addChild(mView);
        }
        if (mCurrentPage != null) {
            mCurrentPage.layout();
        }
    }

    /**
     * Updates the configuration based on the current configuration of the system. Also, forwards
     * this to all the {@link TutorialPage} instances that this Tutorial contains.
     */
    public void updateConfiguration() {
        for (TutorialPage page : mPages) {
            page.updateConfiguration();
        }
    }

    /**
     * Handles back button pressed and switches to previous {@link TutorialPage}.
     *
     * @return Always true.
     */
    public boolean onBackButtonPressed() {
        if (!mAnimationRunning) {
            switchPage(Direction.BACK);
        }
        // The back press is always consumed, even on the first page or during an animation.
        return true;
    }

    /**
     * Gets whether this tutorial is in progress.
     *
     * @return True if this tutorial is in progress.
     */
    public boolean isInProgress() {
        return mTutorialInProgress;
    }

    /**
     * Switches to either the previous or the next {@link TutorialPage}, animating the current
     * page out and removing it from the view when the animation finishes.
     *
     * When there is no next page the tutorial is finished and {@link TutorialListener} is
     * notified. When there is no previous page nothing happens.
     *
     * @param direction Direction of the page you wish to navigate.
     */
    private void switchPage(Direction direction) {
        // continueTutorial has already moved mCurrentIndex, so the page at that index is the
        // target page.
        if (!mAnimationRunning && continueTutorial(direction)) {
            final TutorialPage fromPage = mCurrentPage;
            final TutorialPage toPage = mPages.get(mCurrentIndex);

            preparePageSwitch(fromPage, toPage);

            AnimationSet animationSet = new AnimationSet();

            ComponentAnimation fromPageAnimation = createPageAnimation(fromPage);
            ComponentAnimation toPageAnimation = createPageAnimation(toPage);

            float x = fromPage.getX();
            float fromWidth = fromPage.getWidth();
            float toWidth = toPage.getWidth();

            switch (direction) {
                // BACK slides the current page to the right by its own width while the previous
                // page enters from the left. For x = 0, from width 720 and to width 720, the pages
                // move 0 to 720 and -720 to 0.
                case BACK: {
                    float fromX = x;
                    float toX = x + fromWidth;
                    fromPageAnimation.setX(fromX, toX);
                    fromX = x - toWidth;
                    toX = x;
                    toPageAnimation.setX(fromX, toX);
                    break;
                }
                // NEXT mirrors BACK: the current page leaves to the left and the next page enters
                // from the right.
                case NEXT: {
                    float fromX = x;
                    float toX = x - fromWidth;
                    fromPageAnimation.setX(fromX, toX);
                    fromX = x + toWidth;
                    toX = x;
                    toPageAnimation.setX(fromX, toX);
                    break;
                }
            }

            animationSet.addAnimation(fromPageAnimation);
            animationSet.addAnimation(toPageAnimation);
            animationSet.addListener(new Animation.Listener() {

                @Override
                public void onStart(Animation animation) {
                    // The flag is raised when the animation starts, not when it is queued, so
                    // switchPage itself also checks it.
                    mAnimationRunning = true;
                    fromPage.onSwitchPageAnimationStart(TutorialPage.Navigation.FROM);
                    toPage.onSwitchPageAnimationStart(TutorialPage.Navigation.TO);
                }

                @Override
                public void onFinish(Animation animation) {
                    fromPage.onSwitchPageAnimationFinished(TutorialPage.Navigation.FROM);
                    toPage.onSwitchPageAnimationFinished(TutorialPage.Navigation.TO);
                    // The outgoing page stays attached until the slide ends, so both pages are
                    // visible during the transition.
                    mView.removeChild(fromPage);
                    mAnimationRunning = false;
                }
            });
            // The current page is updated right away, before the animation runs, so later calls
            // already see the new page.
            mCurrentPage = toPage;
            mScene.addTask(animationSet);
            mScene.invalidate();
        }
    }

    /**
     * Moves mCurrentIndex one step and returns whether a page switch should follow. Stepping past
     * the last page starts the finish animation instead and returns false. Stepping before the
     * first page clamps the index to 0.
     */
    private boolean continueTutorial(Direction direction) {
        boolean proceed = false;
        switch (direction) {

            case NEXT:
                mCurrentIndex++;
                // mCurrentIndex is left one past the end here; the tutorial is then finished and
                // never switches again.
                if (mCurrentIndex > mPages.size() - 1) {
                    finishTutorial();
                    return proceed;
                }
                break;
            case BACK:
                mCurrentIndex--;
                if (mCurrentIndex < 0) {
                    mCurrentIndex = 0;
                    return proceed;
                }
                break;
            default:
                break;
        }
        proceed = true;
        return proceed;
    }

    private ComponentAnimation createPageAnimation(TutorialPage page) {
        ComponentAnimation pageAnimation = new ComponentAnimation(page);
        pageAnimation.setDuration(300L);
        pageAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        return pageAnimation;
    }

    private void preparePageSwitch(TutorialPage fromPage, TutorialPage toPage) {
        if (fromPage != null) {
            // Detaching the old page's listener means only the visible page can advance the
            // tutorial.
            fromPage.setTutorialPageListener(null);
        }

        mView.addChild(toPage);
        // The page is centred in the tutorial view before layout sizes it to its parent.
        Layouter.place(toPage, 0.5f, 0.5f, mView, 0.5f, 0.5f);
        toPage.layout();
        toPage.setTutorialPageListener(mPageListener);
    }

    private void finishTutorial() {
        ComponentAnimation doneAnimation = new ComponentAnimation(mCurrentPage);
        doneAnimation.setDuration(400L);
        doneAnimation.setAlpha(1.0f, 0.0f);
        // Fades the page's children together with the page itself, so the whole page disappears.
        doneAnimation.setDescendantAlpha(1.0f, 0.0f);
        doneAnimation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        doneAnimation.addListener(new Animation.Listener() {

            @Override
            public void onStart(Animation animation) {
                mAnimationRunning = true;
            }

            @Override
            public void onFinish(Animation animation) {
                // All teardown waits until the fade ends, so the last page stays visible while it
                // fades out.
                mCurrentPage.setTutorialPageListener(null);
                mView.removeChild(mCurrentPage);
                mAnimationRunning = false;
                mTutorialFinished = true;
                mTutorialInProgress = false;
                // Removes the whole tutorial view from the scene; layout() would add it back.
                mScene.removeChild(mView);

                if (mTutorialListener != null) {
                    mTutorialListener.onTutorialFinished();
                }
            }
        });

        mScene.addTask(doneAnimation);
        mScene.invalidate();
    }
}

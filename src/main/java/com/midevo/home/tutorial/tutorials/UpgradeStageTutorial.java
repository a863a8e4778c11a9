/*
 * Builds a two-page tutorial about upgrading a stage, shown in the given scene after a given
 * component. Both pages show a swipe-up overlay with a text message on the shared overlay
 * background colour. Each page passes configuration changes and layout on to its overlay and hands
 * the overlay its next button. The second page also holds a copy of the stage, centred on the real
 * stage view. The copy starts invisible, is shown once the page has animated in, and is hidden as
 * soon as the page starts animating out.
 */
package com.midevo.home.tutorial.tutorials;

import android.content.res.Resources;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.stage.Stage;
import com.midevo.home.stage.StageView;
import com.midevo.home.tutorial.Tutorial;
import com.midevo.home.tutorial.TutorialPage;
import com.midevo.home.tutorial.components.SimpleTutorialOverlay;
import com.midevo.home.tutorial.components.TutorialButton;
import com.midevo.home.tutorial.components.TutorialStage;

public class UpgradeStageTutorial extends Tutorial {

    private final ResourceManager mResourceManager;

    private final int mBackgroundColor;

    private final Stage mStage;

    private final StageView mStageView;

    /**
     * The fields must be assigned before the pages are built, because both page builders read the
     * resource manager and the background colour, and the second also reads the stage and its
     * view. Pages are added in the order they are shown.
     */
    public UpgradeStageTutorial(Scene scene, Stage stage, Component toAddAfter) {
        super(scene, toAddAfter);
        mResourceManager = HomeApplication.getResourceManager(mScene.getContext());
        mBackgroundColor = mResourceManager.getColor(R.color.tutorial_overlay_bg_color);
        mStage = stage;
        mStageView = stage.getView();

        TutorialPage firstPage = createFirstPage();
        addTutorialPage(firstPage);

        TutorialPage secondPage = createSecondPage();
        addTutorialPage(secondPage);
    }

    private TutorialPage createFirstPage() {
        Resources res = mResourceManager.getResources();
        String message = res.getString(R.string.upgrade_stage_tutorial_first_page);
        final String nextButtonText = res.getString(R.string.tutorial_next_button);
        final SimpleTutorialOverlay overlay = new SimpleTutorialOverlay(mScene,
                R.drawable.oobe_ico_swipeup, message, mBackgroundColor);
        TutorialPage page = new TutorialPage(mScene) {

            @Override
            public void setupNextButton(TutorialButton button) {
                button.setText(nextButtonText);
                overlay.setTutorialButton(button);
            }

            @Override
            public void updateConfiguration() {
                super.updateConfiguration();
                overlay.updateConfiguration();
            }

            @Override
            public void layout() {
                super.layout();
                overlay.layout();
            }
        };
        page.addChild(overlay);
        return page;
    }

    private TutorialPage createSecondPage() {
        Resources res = mResourceManager.getResources();
        String message = res.getString(R.string.upgrade_stage_tutorial_second_page);
        final String nextButtonText = res.getString(R.string.tutorial_done_button);
        final SimpleTutorialOverlay overlay = new SimpleTutorialOverlay(mScene,
                R.drawable.oobe_ico_swipeup, message, mBackgroundColor);

        // The copy starts fully transparent so it does not appear while the page slides in; show()
        // reveals it only after the switch animation into this page finishes.
        final TutorialStage tutorialStage = new TutorialStage(mScene, mStage);
        tutorialStage.setDescendantAlpha(0.0f);
        TutorialPage page = new TutorialPage(mScene) {

            @Override
            public void setupNextButton(TutorialButton button) {
                button.setText(nextButtonText);
                overlay.setTutorialButton(button);
            }

            @Override
            public void updateConfiguration() {
                super.updateConfiguration();
                overlay.updateConfiguration();
                tutorialStage.updateConfiguration();
            }

            @Override
            public void layout() {
                super.layout();
                overlay.layout();
                tutorialStage.layout();
                // Centres the copy on the real stage view by aligning the midpoint of each.
                Layouter.place(tutorialStage, 0.5f, 0.5f, mStageView,
                        0.5f, 0.5f);
            }

            @Override
            public void onSwitchPageAnimationFinished(final Navigation navigation) {
                // Reveals the copy only once this page has become the current one; nothing is
                // needed when the animation away from it ends, since the copy was hidden when that
                // animation started.
                switch (navigation) {
                case FROM:
                    break;
                case TO:
                    tutorialStage.show();
                    break;
                }
            }

            @Override
            public void onSwitchPageAnimationStart(final Navigation navigation) {
                // Hides the copy as soon as the animation away from this page begins, so it does
                // not linger during the transition.
                switch (navigation) {
                case FROM:
                    tutorialStage.hide();
                    break;
                case TO:
                    break;
                }
            }
        };
        page.addChild(overlay);
        page.addChild(tutorialStage);
        return page;
    }
}

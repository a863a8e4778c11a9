package com.midevo.home.tutorial;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.tutorial.components.TutorialButton;

/**
 * One step of a Tutorial. Its next button reports completion through the listener that Tutorial
 * attaches while the page is current.
 */
public class TutorialPage extends Component {

    public enum Navigation {
        FROM,
        TO
    }

    public interface TutorialPageListener {
        void onPageFinished();
    }

    private final TutorialButton mNextButton;
    private TutorialPageListener mListener;

    public TutorialPage(Scene scene) {
        super(scene);
        prepareForDrawing();

        mNextButton = new TutorialButton(mScene);
        mNextButton.addButtonListener(new ButtonListener.Adapter() {

            @Override
            public void onClick(Button button, float x, float y) {
                super.onClick(button, x, y);
                // A page that is not current has no listener, so clicks on it are ignored.
                if (mListener != null) {
                    mListener.onPageFinished();
                }
            }
        });
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);

        // The button is added lazily and only once, because the same page can be added to a parent
        // again when the user navigates back.
        if (!hasChild(mNextButton)) {
            addChild(mNextButton);
        }
    }

    /**
     * Hook for subclasses to position the button; by default it is centred on the page.
     */
    public void setupNextButton(TutorialButton button) {
        Layouter.place(button, 0.5f, 0.5f, this, 0.5f, 0.5f);
    }

    public void setTutorialPageListener(TutorialPageListener listener) {
        mListener = listener;
    }

    public void layout() {
        setSizeToParent();
        setupNextButton(mNextButton);
    }

    /**
     * Called when the screen configuration changes, such as for the rotation of screen.
     */
    public void updateConfiguration() { }

    /**
     * Called when a switch animation from another or to another {@link TutorialPage} starts.
     *
     * @param navigation Whether this page is the one switched from or to.
     */
    public void onSwitchPageAnimationStart(Navigation navigation) { }

    /**
     * Called when a switch animation from another or to another {@link TutorialPage} finishes.
     *
     * @param navigation Whether this page is the one switched from or to.
     */
    public void onSwitchPageAnimationFinished(Navigation navigation) { }
}

package com.midevo.flix.components;

/**
 * This class is a special class that combines a button with two components. the top or bottom
 * positioned component is shown dependent on if the button inside is set to pressed or release
 * state. This way, one button can have two totally different looks for the pressed down state.<br>
 * <br>
 * Common use is for default buttons that shows a different button graphic on press. Another more
 * sophisticated implementation would be to make a character walk on the screen, where the
 * pressed graphic could be a character walking and the released graphic could be the same character
 * but standing still. The pressed graphic would display when the button is pressed down and the
 * released graphic display when released.
 */
public class StateButton extends Component implements ButtonListener {

    /**
     * The internal button is placed first among the children, below both graphics, and gives this
     * component its pressed state.
     */
    protected Button mButton;
    protected Component mReleasedComponent;
    protected Component mPressedComponent;
    protected boolean mAutoSizeToGraphic;

    /**
     * Creates a new StateButton.
     * @param scene the scene used by this StateButton
     * @param released the {@link Component} to display when not pressed.
     * @param pressed the {@link Component} to display when this StateButton is pressed.
     */
    public StateButton(Scene scene, Component released, Component pressed) {
        super(scene);
        Button button = createInternalButton(scene);
        setButton(button);
        setAutoSizeToGraphic(true);
        // A null pressed graphic means the released graphic is used for both states.
        if (pressed == null) {
            setGraphic(released);
        } else {
            setGraphics(released, pressed);
        }
    }

    /**
     * Provides a hook for the children classes.
     * @param scene the scene used by the internal button.
     * @return the new internal {@link Button}.
     */
    protected Button createInternalButton(Scene scene) {
        return new Button(scene);
    }

    /**
     * Sets the graphic for this component.
     * @param graphic the {@link Component} to draw when the button is pressed and released.
     * @see #setGraphics(Component, Component)
     * @see #getReleasedGraphic()
     * @see #getPressedGraphic()
     */
    public void setGraphic(Component graphic) {
        setGraphics(graphic, graphic);
    }

    /**
     * Sets the graphic that will be drawn depending on whether the button is pressed or not.
     * @param released the {@link Component} to draw if button is not pressed.
     * @param pressed the {@link Component} to draw when button is pressed.
     * @see #setGraphic(Component)
     * @see #getReleasedGraphic()
     * @see #getPressedGraphic()
     */
    public void setGraphics(Component released, Component pressed) {
        // The old released graphic is swapped in place so the draw order stays the same. It is
        // added only if there was nothing to replace, as on the first call.
        if (!replaceChild(mReleasedComponent, released)) {
            addChild(released);
        }
        // When both states share one component, it was already handled by the replace above and
        // must not be removed.
        if (mPressedComponent != mReleasedComponent) {
            removeChild(mPressedComponent);
        }
        if (pressed != released) {
            addChild(pressed);
        }
        mReleasedComponent = released;
        mPressedComponent = pressed;

        // Sizing uses the released graphic.
        if (mAutoSizeToGraphic) {
            setSizeTo(mReleasedComponent, true);
        }
        updateGraphic(isPressed());
    }

    public void setAutoSizeToGraphic(boolean sizeToGraphic) {
        mAutoSizeToGraphic = sizeToGraphic;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        if (mButton != null) {
            mButton.setSize(width, height);
        }

        // Throws if no graphic has been set. The pressed graphic is resized only when it is a
        // separate component, so a shared one is not set twice.
        mReleasedComponent.setSize(width, height);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setSize(width, height);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        // The component's own alpha is only set when it has a paint. The graphics always get the
        // alpha.
        if (mPaint != null) {
            super.setAlpha(alpha);
        }
        mReleasedComponent.setAlpha(alpha);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setAlpha(alpha);
        }
    }

    public Component getPressedGraphic() {
        return mPressedComponent;
    }

    public Component getReleasedGraphic() {
        return mReleasedComponent;
    }

    /**
     * Sets the {@link Button} that makes this StateButton clickable. The StateButton will become
     * the listener of the button and therefore make sure that isPressed() will be set properly.
     * StateButton will change graphic based on a boolean value of {@link #isPressed()}, which is in
     * turn determined by the button set by this method.
     * @param button the {@link Button} to use, or null to remove the current one.
     * @see #getButton()
     */
    public void setButton(Button button) {
        if (mButton != null) {
            mButton.removeButtonListener(this);
            removeChild(mButton);
        }

        if (button != null) {
            // The button is sized to this component so that the whole area is clickable, and it
            // listens so that press and release swap the graphic.
            button.setSizeTo(this, true);
            button.addButtonListener(this);
            addChildFirst(button);
        }

        mButton = button;
    }

    /**
     * Returns the {@link Button} associated with this StateButton.
     * @return the Button associated with the StateButton.
     * @see #setButton(Button)
     */
    public Button getButton() {
        return mButton;
    }

    /**
     * With a single graphic nothing is swapped. The area is still invalidated, so a graphic that
     * reacts to the pressed state itself is redrawn.
     */
    protected void updateGraphic(boolean pressed) {
        if (mPressedComponent != mReleasedComponent) {
            mReleasedComponent.setVisible(!pressed);
            mPressedComponent.setVisible(pressed);
        }

        if (mScene != null) {
            mScene.invalidateComponent(this);
        }
    }

    /**
     * Sets the high quality rendering mode for this StateButton and all children. High quality
     * rendering is achieved through a number of settings, including better bitmap filtering,
     * antialiasing and stroke rendering.
     * @param highQuality true if high quality rendering is desired
     */
    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        mReleasedComponent.setHighQuality(highQuality);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setHighQuality(highQuality);
        }
    }

    @Override
    public void onPress(Button button, float x, float y) {
        // The state is read back from the button, not assumed, so several listener calls stay
        // consistent.
        updateGraphic(isPressed());
    }

    @Override
    public void onRelease(Button button, float x, float y) {
        updateGraphic(isPressed());
    }

    @Override
    public void onClick(Button button, float x, float y) {

    }

    @Override
    public void onLongPress(Button button, float x, float y) {

    }

    @Override
    public void onDrag(Button button, float x, float y) {

    }

    @Override
    public void onHoverEnter(Button button) {

    }

    @Override
    public void onHoverExit(Button button) {

    }

    /**
     * Sets the padding that determines the area around the graphic where touch events will still
     * be recognized as a button click.
     * @param padding the amount of padding.
     */
    public void setTouchPadding(float padding) {
        // Requires a button. This throws if setButton(null) removed it.
        mButton.setTouchPadding(padding);
    }

    public boolean isPressed() {
        return mButton != null && mButton.isPressed();
    }

    /**
     * Adds a {@link ButtonListener} to the internal {@link Button}.
     * @param listener the {@link ButtonListener} to add.
     * @see Button#addButtonListener(ButtonListener)
     */
    public void addButtonListener(ButtonListener listener) {
        mButton.addButtonListener(listener);
    }

    /**
     * Removes a ButtonListener from this internal {@link Button}.
     * @param listener the {@link ButtonListener}.
     */
    public void removeButtonListener(ButtonListener listener) {
        mButton.removeButtonListener(listener);
    }

}

/*
 * Contract through which Button reports press, release, click, long-press, drag and hover events
 * to each registered listener, after running its own matching hook.
 */
package com.midevo.flix.components;

public interface ButtonListener {
    /**
     * Coordinates are in the button's local space; Button's touch handling calls this only when
     * the touch-down lands inside its area.
     */
    void onPress(Button button, float x, float y);

    /**
     * With release-on-click enabled, this arrives just before onClick for the same tap.
     */
    void onRelease(Button button, float x, float y);

    void onClick(Button button, float x, float y);

    void onLongPress(Button button, float x, float y);

    /**
     * Fires once per press gesture, on the first drag only.
     */
    void onDrag(Button button, float x, float y);

    void onHoverEnter(Button button);

    void onHoverExit(Button button);

    /**
     * {@code ButtonListener.Adapter} is a convenience class for ButtonListener implementations.
     * This pattern provides default implementations for the ButtonListener interface.
     */
    public abstract class Adapter implements ButtonListener {
        @Override
        public void onPress(Button button, float x, float y) {
        }

        @Override
        public void onRelease(Button button, float x, float y) {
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
    }
}

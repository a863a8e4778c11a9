package com.midevo.home.presenter.view;

import android.view.MotionEvent;
import android.view.View;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.home.ui.widget.AdvWidgetHostView;
import com.midevo.home.ui.widget.HomeAppWidgetHostView;

/**
 * TouchListeningViewWrapper is a {@link ViewWrapper} that handles input touch events for the
 * {@link View} it contains. This implementation also notifies listeners when
 * a touch inside it has been consumed and its view is scrollable.
 */
public class TouchListeningViewWrapper extends ViewWrapper {

    /**
     * Callback fired when a press was consumed by a scrollable widget view.
     */
    public interface TouchOnScrollableConsumedListener {
        /**
         * Called when the underlying {@link View} of this ViewWrapper has
         * consumed touch.
         *
         * @param component this ViewWrapper which handled the onTouch
         * event and which view was scrollable.
         */
        public void onTouchOnScrollableConsumed(Component component);
    }

    private TouchOnScrollableConsumedListener mListener;

    public TouchListeningViewWrapper(Scene scene, View view, float width, float height, ViewWrapperContainer container) {
        super(scene, view, width, height, container);
    }

    public TouchListeningViewWrapper(Scene scene, View view, int width, int height, ViewWrapperContainer container) {
        super(scene, view, width, height, container);
    }

    @Override
    public boolean onTouch(int type, boolean pressed, float x, float y, MotionEvent event) {
        boolean handled = super.onTouch(type, pressed, x, y, event);

        // Fires only for handled press events on a scrollable view; release events and unhandled
        // touches never notify.
        if (mListener != null && handled && pressed && isScrollable()) {
            mListener.onTouchOnScrollableConsumed(this);
        }

        return handled;
    }

    /**
     * Tells if the ViewWrapper contains a scrollable view. Only
     * AdvWidgetHostView and HomeAppWidgetHostView are checked for in this method.
     */
    private boolean isScrollable() {
        boolean isScrollable = false;
        // Any other view type counts as not scrollable.
        if (mView instanceof HomeAppWidgetHostView) {
            isScrollable = ((HomeAppWidgetHostView) mView).isScrollable();
        } else if (mView instanceof AdvWidgetHostView) {
            isScrollable = ((AdvWidgetHostView) mView).isScrollable();
        }
        return isScrollable;
    }

    public void setTouchOnScrollableConsumedListener(TouchOnScrollableConsumedListener listener) {
        mListener = listener;
    }
}

package com.midevo.home.desktop;

import com.midevo.flix.components.Component;
import com.midevo.home.presenter.view.TouchListeningViewWrapper;

/**
 * Keeps track of whether a touch has been consumed by a scrolling component
 * in the desktop state.
 */
public class DesktopTouchConsumedHandler
        implements TouchListeningViewWrapper.TouchOnScrollableConsumedListener {
    /**
     * Stays set until reset is called, so one consumed touch marks the whole gesture until the
     * owner clears it.
     */
    private boolean mWasTouchOnScrollableConsumed;

    public boolean wasTouchOnScrollableConsumed() {
        return mWasTouchOnScrollableConsumed;
    }

    public void resetTouchOnScrollableConsumed() {
        mWasTouchOnScrollableConsumed = false;
    }

    @Override
    public void onTouchOnScrollableConsumed(Component scrollable) {
        mWasTouchOnScrollableConsumed = true;
    }
}

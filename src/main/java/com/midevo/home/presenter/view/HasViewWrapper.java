package com.midevo.home.presenter.view;

import com.midevo.flix.components.viewwrapper.ViewWrapper;

/**
 * Interface for classes having a ViewWrapper.
 */

public interface HasViewWrapper {
    /**
     * Get the ViewWrapper instance from the holder.
     *
     * @return the ViewWrapper instance.
     */
    ViewWrapper getViewWrapper();
}

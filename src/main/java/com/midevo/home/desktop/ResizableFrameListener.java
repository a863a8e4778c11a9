/*
 * Callbacks that ResizableFrame makes when its cell bounds change, when it exits, and when a
 * handle is pressed or released. Each receives the frame and its page item.
 */
package com.midevo.home.desktop;

import com.midevo.grid.GridRect;
import com.midevo.home.ui.pageview.PageItemView;

public interface ResizableFrameListener {

    void onResizableFrameCellBoundsChanged(ResizableFrame frame, PageItemView pageItemView,
            GridRect gridRect);

    void onResizableFrameExited(ResizableFrame frame, PageItemView pageItemView);

    void onResizableFramePressed(ResizableFrame frame, PageItemView pageItemView);

    void onResizableFrameReleased(ResizableFrame frame, PageItemView pageItemView);
}

/*
 * Receives item clicks (two overloads, one answering with a boolean), menu grid type changes and
 * header clicks, and supplies a z coordinate for transfers.
 */
package com.midevo.home.desktop.cui;

import com.midevo.home.cui.CuiGridHandler;
import com.midevo.home.data.Item;

public interface CuiCallbackHandler {
    void onItemClicked(Item item, int screen, int order);
    boolean onItemClicked(Item item, int iconId, int top, boolean iconOverlayVisible);
    void onMenuChanged(CuiGridHandler.CuiGridType gridType);
    void onGridHeaderClicked();
    float getZTransferCoordinate();
}

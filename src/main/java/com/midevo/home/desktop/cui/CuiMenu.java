/*
 * Pairs a grid view and a grid model as fixed references, plus a focused component that callers
 * may reassign at any time.
 */
package com.midevo.home.desktop.cui;

import com.midevo.flix.components.Component;
import com.midevo.home.cui.CuiGridModel;
import com.midevo.home.cui.CuiGridView;

public class CuiMenu {
    public final CuiGridView view;
    public final CuiGridModel model;
    public Component mFocusedItem;

    public CuiMenu(CuiGridView view, CuiGridModel model) {
        this.view = view;
        this.model = model;
    }
}

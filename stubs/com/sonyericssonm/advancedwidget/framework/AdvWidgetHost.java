// Stand-in for the advanced-widget framework library (not in the tree, not served by a
// registry), written from its callers: the host side that a widget reports to. AdvWidgetProxy.init
// hands the host to the widget and gives the host the id of the widget it serves.
package com.sonyericssonm.advancedwidget.framework;

import android.view.View;

import java.util.UUID;

public abstract class AdvWidgetHost {

    private UUID mId;

    /** The id of the widget this host serves. */
    public UUID getId() {
        return mId;
    }

    void setId(UUID id) {
        mId = id;
    }

    public abstract void addFullScreenEffect(View view);

    public abstract void removeFullScreenEffect(View view);

    /** Called by the widget when a configuration it started asynchronously ends (1 ok, -1 failed). */
    public abstract void onConfigured(int response);
}

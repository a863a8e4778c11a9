/*
 * Contract for a screen area that can be shown (optionally with a cancel option), hidden, laid out
 * and refreshed after configuration changes.
 */
package com.midevo.home.deletearea.screenwrapper;

public interface DeleteDropZoneScreenWrapper {

    boolean isVisible();

    void hide();

    void show(boolean showCancel);

    void layout();

    void updateConfiguration();

}

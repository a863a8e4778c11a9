/*
 * Full-scene, touch-consuming button placed behind an open folder, so it takes touches outside the
 * folder instead of the views beneath.
 */
package com.midevo.home.folder;

import android.content.res.Configuration;
import android.graphics.Canvas;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.Scene;

public class OpenFolderBackgroundView extends Button implements Scene.LifeCycleListener {

    public OpenFolderBackgroundView(Scene scene) {
        super(scene);
        setConsumeTouchEvents(true);
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int width, int height) {
        // Keeps covering the whole scene after a resize; the other lifecycle callbacks do nothing.
        setSize(width, height);
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration configuration) {
    }

}

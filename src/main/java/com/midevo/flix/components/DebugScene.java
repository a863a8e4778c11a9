package com.midevo.flix.components;

/**
 * The scene a {@link com.midevo.flix.SceneView} creates by default. It is a plain {@link Scene};
 * the debug features it stands for (FPS counter, invalidated region, usage warnings, proxy views)
 * are switched on through the SceneView, and {@link ComponentDebug} renders borders for it.
 */
public class DebugScene extends Scene {
}

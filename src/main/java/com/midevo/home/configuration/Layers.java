/*
 * Names each home screen layer and holds its lowercase key, which getLayer returns and which the
 * service uses to find models.
 */
package com.midevo.home.configuration;

/**
 * Represents layers of the home screen configuration.
 */
public enum Layers {

    DESKTOP("desktop"),
    DESKTOP_AUTOMATIC("desktop_automatic"),
    STAGE("stage"),
    STAGE_DYNAMIC("stage_dynamic"),
    APPTRAY("apptray");

    final String mLayer;

    private Layers(String s) {
        mLayer = s;
    }

    public String getLayer() {
        return mLayer;
    }
}

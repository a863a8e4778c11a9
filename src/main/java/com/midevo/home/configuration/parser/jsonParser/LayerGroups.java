/*
 * Names the four item groups a layer may hold, each mapped to its JSON array key.
 */
package com.midevo.home.configuration.parser.jsonParser;

public enum LayerGroups {

    ICONS("icons"), WIDGETS("widgets"), ADVANCED_WIDGETS("advanced-widgets"), FOLDERS("folders");

    final String mGroup;

    LayerGroups(String groupName) {
        mGroup = groupName;
    }

    public String getGroup() {
        return mGroup;
    }
}

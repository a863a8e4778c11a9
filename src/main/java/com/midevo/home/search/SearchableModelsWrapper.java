package com.midevo.home.search;

import android.util.ArrayMap;

import com.midevo.home.model.Model;

import java.util.Collections;
import java.util.Map;

/**
 * This class is for keep track of which models have which filter, used when searching.
 */
public class SearchableModelsWrapper {

    /**
     * Maps each model to the filter flag used for it when searching; adding the same model again
     * replaces its flag.
     */
    private final Map<Model, Integer> mModels = new ArrayMap<>(3);

    public void onDestroy() {
        mModels.clear();
    }

    public void addModel(Model model, int filterFlag) {
        mModels.put(model, filterFlag);
    }

    public Map<Model, Integer> getModels() {
        // Callers get a read-only view and cannot change the registration.
        return Collections.unmodifiableMap(mModels);
    }

}

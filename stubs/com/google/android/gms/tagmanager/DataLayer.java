// Stand-in for Google Play services Tag Manager (play-services-tagmanager is not served by a
// registry here): the data layer the app pushes its events to. No tags run and nothing leaves
// the device; the pushed maps are kept in order and can be read with getPushed().
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    private final List<Map<String, Object>> mPushed = new ArrayList<>();

    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        // Only recorded; the real data layer merges it into its model.
        mPushed.add(new HashMap<>(update));
    }

    /** @return a copy of every map pushed so far, oldest first */
    public synchronized List<Map<String, Object>> getPushed() {
        return new ArrayList<>(mPushed);
    }
}

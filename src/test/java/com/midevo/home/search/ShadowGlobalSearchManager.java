package com.midevo.home.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Host part, not app code: Robolectric has no search service, so the global search activity is
 * looked up as the system's search service does, among the activities for the global search action.
 */
@Implements(SearchManager.class)
public class ShadowGlobalSearchManager extends ShadowSearchManager {

    @Implementation
    protected ComponentName getGlobalSearchActivity() {
        // The global search activity is the first activity the package manager lists for the
        // action.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH), 0);
        // With no activity for the action, null is returned.
        return found.isEmpty() ? null : new ComponentName(found.get(0).activityInfo.packageName,
                found.get(0).activityInfo.name);
    }
}

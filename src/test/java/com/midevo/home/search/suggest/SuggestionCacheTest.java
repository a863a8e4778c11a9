/*
 * Parses a fixed JSON body of four apps with AppMetadataParser and feeds the result to
 * SuggestionCache. The parser test shows that reading stops at the third app, which has no genre,
 * rating or package, so the valid fourth app is lost as well, and that a body that is not JSON
 * gives an empty list. The cache test installs one of the listed packages, stores the parsed list,
 * waits for the file to appear, and then loads twice: once while the file is fresh and once after
 * its timestamp has been moved two days back.
 */
package com.midevo.home.search.suggest;

import static com.midevo.home.search.suggest.OnlineSearchOn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.midevo.home.DeviceApps;
import com.midevo.home.search.entry.SuggestionEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The suggestion service's response read, kept a day in the cache, installed apps left out. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionCacheTest {

    /**
     * The first app has both a "self" and an "iconUrl" link; the parser must take the href of the
     * one whose rel is "iconUrl".
     */
    private static final String BODY = "{\"content\":["
            + "{\"title\":\"Maps Pro\",\"genre\":\"TRAVEL\",\"rating\":4.5,\"packageName\":\"a.maps\","
            + "\"links\":[{\"rel\":\"self\",\"href\":\"x\"},{\"rel\":\"iconUrl\",\"href\":\"i=w300\"}]},"
            + "{\"title\":\"Notes\",\"genre\":\"TOOLS\",\"rating\":3,\"packageName\":\"com.example.notes\","
            + "\"links\":[{\"rel\":\"iconUrl\",\"href\":\"n\"}]},"
            + "{\"title\":\"Broken\",\"links\":[]},"
            + "{\"title\":\"After\",\"genre\":\"GAME\",\"rating\":1,\"packageName\":\"a.after\","
            + "\"links\":[]}]}";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void parserReadsAppsUpToTheFirstBadOne() {
        List<SuggestionEntry> entries = AppMetadataParser.parse(BODY);
        // Two entries, Maps Pro and Notes: parsing ends at Broken, so After is never reached.
        assertEquals(2, entries.size());
        SuggestionEntry maps = entries.get(0);
        assertEquals("Maps Pro TRAVEL a.maps i=w300 4.5", maps.getLabel() + " " + maps.getGenre()
                + " " + maps.getPackageName() + " " + maps.getIconUrl() + " " + maps.getRating());
        // A body that is not JSON yields an empty list, not an exception.
        assertEquals(0, AppMetadataParser.parse("<html>").size());
    }

    @Test
    public void cacheKeepsNotInstalledAppsForADay() throws Exception {
        // Notes is installed so that it is left out when the cache is loaded.
        DeviceApps.install(mApp, "com.example.notes", "com.example.notes.NotesActivity", "Notes", 0);
        SuggestionCache cache = SuggestionCache.getInstance(mApp);
        cache.store(AppMetadataParser.parse(BODY));
        File file = new File(mApp.getCacheDir(), "root/suggestions");
        // store writes the file in the background, so the test waits for it before loading.
        waitFor(file::exists);
        // Of the two parsed apps, com.example.notes is installed, leaving only a.maps.
        assertEquals(List.of("a.maps"), load(cache));

        // Two days is older than the day the cache keeps entries, so the load comes back empty and
        // the cache folder is deleted.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        assertEquals(List.of(), load(cache));
        assertFalse(file.getParentFile().exists());
    }

    /**
     * load hands its entries to a callback that may run later; the done list marks that call for
     * waitFor, and lists are used because a lambda can only capture effectively final locals.
     */
    private List<String> load(SuggestionCache cache) throws Exception {
        List<String> packages = new ArrayList<>();
        List<Boolean> done = new ArrayList<>();
        cache.load(mApp, entries -> {
            for (SuggestionEntry entry : entries) {
                packages.add(entry.getPackageName());
            }
            done.add(true);
        });
        waitFor(() -> !done.isEmpty());
        return packages;
    }
}

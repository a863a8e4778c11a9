/*
 * Two tests follow the consent screens that SearchActivity starts for a result. The first opens
 * search by flinging the home screen and builds PrivacyConsentActivity from the started intent. It
 * opens the personal-data dialog through the link in the details text, answers yes and hands
 * RESULT_OK back to search, which then asks for location, and that request is granted. The second
 * answers no and checks that search still shows local results, that personalization is stored as
 * off, and that the next search starts no consent screen. Each activity is built on its own, so
 * results are passed back by hand with receiveResult.
 */
package com.midevo.home.search.suggest;

import static com.midevo.home.search.suggest.OnlineSearchOn.nextStarted;
import static com.midevo.home.search.suggest.OnlineSearchOn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.permissions.LocationConsentActivity;
import com.midevo.home.permissions.PersonalDataDialog;
import com.midevo.home.permissions.WelcomeScreenFragment;
import com.midevo.home.search.SearchActivity;
import com.midevo.home.search.entry.SearchEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The first search from the home screen shows the welcome screen once; its personal-data
 * link, the yes answer kept, then the location consent; a no is kept too, and search goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void welcomeScreenYesThenLocationConsent() throws Exception {
        HomeScreen home = HomeScreen.start();
        home.fling(360, 300, 360, 900);
        // The intent the home screen started for a result is replayed into a new SearchActivity.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(home.activity).getNextStartedActivityForResult().intent).setup().get();
        // Before privacy is accepted, the first search starts PrivacyConsentActivity.
        ShadowActivity.IntentForResult consent = nextStarted(search);
        assertEquals(PrivacyConsentActivity.class.getName(),
                consent.intent.getComponent().getClassName());

        PrivacyConsentActivity privacy = Robolectric.buildActivity(PrivacyConsentActivity.class,
                consent.intent).setup().get();
        // The welcome fragment is added after setup, so the test waits for it under its class-name
        // tag.
        waitFor(() -> privacy.getFragmentManager()
                .findFragmentByTag(WelcomeScreenFragment.class.getName()) != null);
        TextView details = privacy.findViewById(R.id.welcome_screen_details);
        Spanned text = (Spanned) details.getText();
        // The personal-data link is followed by clicking the first ClickableSpan in the details
        // text; executePendingTransactions then commits the dialog fragment so it can be found by
        // tag.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(details);
        privacy.getFragmentManager().executePendingTransactions();
        PersonalDataDialog dialog = (PersonalDataDialog) privacy.getFragmentManager()
                .findFragmentByTag(PersonalDataDialog.class.getName());
        assertTrue(dialog.getDialog().isShowing());
        // Yes ends the consent activity with RESULT_OK and stores is_privacy_accepted in the
        // search preferences.
        privacy.findViewById(R.id.welcome_screen_button_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        assertTrue(SearchActivity.getPreferences(mApp).getBoolean("is_privacy_accepted", false));

        // Handing the result back makes search show its container and record "WelcomeScreen" as
        // where the personalization choice came from.
        shadowOf(search).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, search.findViewById(R.id.container).getVisibility());
        assertEquals("WelcomeScreen", PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("user_settings_personalize_recommendations_source", null));
        // Once privacy is accepted, search goes on to the location request.
        ShadowActivity.IntentForResult location = nextStarted(search);
        assertEquals(LocationConsentActivity.class.getName(),
                location.intent.getComponent().getClassName());

        // Location is switched on before the consent activity is built; that activity then asks
        // for ACCESS_FINE_LOCATION.
        shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(true);
        LocationConsentActivity consentActivity = Robolectric.buildActivity(
                LocationConsentActivity.class, location.intent).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(consentActivity).getLastRequestedPermission().requestedPermissions[0]);
        // Both the grant and the permission callback are done by hand, with request code 1.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        consentActivity.onRequestPermissionsResult(1,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted permission ends the location consent with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(consentActivity).getResultCode());

        // Shown once: the next search goes straight on to the personalized suggestions.
        assertEquals(LocationConsentActivity.class.getName(),
                nextStarted(startSearch()).intent.getComponent().getClassName());
    }

    /**
     * No is stored as well: the privacy flag stays false, search goes on to local results, and no
     * consent screen is started again.
     */
    @Test
    public void welcomeScreenNoIsNotAskedAgain() throws Exception {
        SearchActivity search = startSearch();
        ShadowActivity.IntentForResult consent = nextStarted(search);
        PrivacyConsentActivity privacy = Robolectric.buildActivity(PrivacyConsentActivity.class,
                consent.intent).setup().get();
        // As with the yes path, the fragment that holds the button is added after setup.
        waitFor(() -> privacy.findViewById(R.id.welcome_screen_button_no) != null);
        privacy.findViewById(R.id.welcome_screen_button_no).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(privacy).getResultCode());
        assertFalse(SearchActivity.getPreferences(mApp).getBoolean("is_privacy_accepted", false));

        shadowOf(search).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, search.findViewById(R.id.container).getVisibility());
        RecyclerView grid = search.findViewById(R.id.search_grid_view);
        // More than one item means at least one row below the local heading.
        waitFor(() -> grid.getAdapter().getItemCount() > 1);
        assertEquals(SearchEntry.Type.LOCAL_HEADING.ordinal(), grid.getAdapter().getItemViewType(0));
        // The default passed is true, so this only passes if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getBoolean("user_settings_personalize_recommendations", true));
        // Null means the next search started no consent activity.
        assertNull(shadowOf(startSearch()).getNextStartedActivityForResult());
    }

    /**
     * Builds a search from a plain intent and waits until it either shows its container or has
     * started an activity for a result; either one ends the wait, so callers check which happened.
     */
    private SearchActivity startSearch() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(mApp, SearchActivity.class)).setup().get();
        waitFor(() -> search.findViewById(R.id.container).getVisibility() == View.VISIBLE
                || shadowOf(search).peekNextStartedActivityForResult() != null);
        return search;
    }
}

/*
 * Shows a settings list with one row per page transition, each row having a radio button and a
 * frame-animation preview, and saves the tapped row under the shared preference key
 * "user_settings_page_transition". The activity hosts a single fragment. On every resume, that
 * fragment reads the stored choice, rebuilds all rows from the enum, and marks the matching row as
 * checked. A tap stores the row's key and then walks every row so that only the tapped one is
 * checked and animating. Each row keeps its own checked flag, so a later bind restores the radio
 * button and the animation from it.
 */
package com.midevo.home.settings;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.sonyericssonm.home.R;

public class PageTransitionPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new PageTransitionFragment()).commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before it instantiates a fragment named from outside, so
        // only the inner fragment's class name is accepted and any other name is refused.
        return PageTransitionFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The fragment turns on the Up arrow, and a tap on it is handled like Back, closing the
        // screen; the event is then reported as consumed.
        case android.R.id.home:
            onBackPressed();
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    public static class PageTransitionFragment extends PreferenceFragment {
        private String mCurrentPageTransition;
        private PreferenceScreen mPreferenceScreen;

        public PageTransitionFragment() {
            // FLAT is only the value until populatePageTransitions reads the stored choice, which
            // also falls back to FLAT when nothing is stored.
            mCurrentPageTransition = UserSettings.PageTransition.FLAT.name();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The screen is created empty once; rows are added later, in populatePageTransitions.
            mPreferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(mPreferenceScreen);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilding on every resume picks up a stored value that changed while the fragment
            // was paused.
            populatePageTransitions();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference) {
            // A row's key is its enum constant's name, so the stored string is a name such as
            // "FLAT", and the rebuild can match it back to a row.
            mCurrentPageTransition = preference.getKey();
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next getString already returns the new choice.
            getPreferenceManager()
                    .getSharedPreferences()
                    .edit()
                    .putString("user_settings_page_transition", mCurrentPageTransition)
                    .apply();
            onPageTransitionSelectionChanged(preference);
            return true;
        }

        private void onPageTransitionSelectionChanged(Preference selectedPreference) {
            if (selectedPreference instanceof PageTransitionPreference) {
                // The cast relies on populatePageTransitions adding nothing but
                // PageTransitionPreference rows to this screen.
                for (int i = 0; i < mPreferenceScreen.getPreferenceCount(); i++) {
                    PageTransitionPreference pageTransitionPreference = (PageTransitionPreference)
                            mPreferenceScreen.getPreference(i);
                    // The tapped row gets true and every other row gets false, so exactly one
                    // radio button stays checked and one preview runs.
                    if (pageTransitionPreference.equals(selectedPreference)) {
                        pageTransitionPreference.preferenceSelectionChanged(true);
                    } else {
                        pageTransitionPreference.preferenceSelectionChanged(false);
                    }
                }
            }
        }

        private void populatePageTransitions() {
            mCurrentPageTransition = getPreferenceManager().getSharedPreferences().getString(
                    "user_settings_page_transition", UserSettings.PageTransition.FLAT.name());
            // Without removeAll, each resume would append a second full set of rows.
            mPreferenceScreen.removeAll();
            for (UserSettings.PageTransition pageTransition : UserSettings.PageTransition.values()) {
                addPageTransitionPreference(pageTransition);
            }
        }

        private void addPageTransitionPreference(UserSettings.PageTransition pageTransition) {
            String key = pageTransition.name();
            // A row is checked when its name equals the stored string; a stored string that
            // matches no constant leaves every row unchecked.
            PageTransitionPreference pageTransitionPreference = new PageTransitionPreference(
                    getActivity(), pageTransition.getAnimationResId(), pageTransition
                            .getTitleResId(), key, key.equals(mCurrentPageTransition));
            mPreferenceScreen.addPreference(pageTransitionPreference);
        }

        public static class PageTransitionPreference extends Preference {
            private final int mAnimationDrawableResId;
            private ImageView mImageView;
            private RadioButton mRadioButton;
            private boolean mChecked;

            public PageTransitionPreference(Context context, int animationDrawableResId,
                    int title, String key, boolean checked) {
                super(context);
                // The layout must contain an ImageView with id android.R.id.icon and a RadioButton
                // with id R.id.selected_radio, since onBindView looks up both.
                setLayoutResource(R.layout.page_transition_list_item);
                // The static icon is set as the image, while onBindView puts the preview animation
                // on the same view's background.
                setIcon(R.drawable.no_entry_page_transition);
                setTitle(title);
                setKey(key);
                mAnimationDrawableResId = animationDrawableResId;
                mChecked = checked;
            }

            @Override
            protected void onBindView(View view) {
                super.onBindView(view);
                mImageView = (ImageView) view.findViewById(android.R.id.icon);
                // The resource must be an AnimationDrawable, because updatePreviewAnimation casts
                // the background to that type.
                mImageView.setBackgroundResource(mAnimationDrawableResId);
                mRadioButton = (RadioButton) view.findViewById(R.id.selected_radio);
                mRadioButton.setChecked(mChecked);
                // After 400 ms the preview is started or stopped; mChecked is read when the
                // runnable runs, so a selection change during the delay is honoured.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePreviewAnimation(mChecked);
                    }
                }, 400);
            }

            private void preferenceSelectionChanged(boolean selected) {
                mChecked = selected;
                // Before the first bind the views are null; only the flag is saved, and onBindView
                // applies it later.
                if (mRadioButton == null || mImageView == null) {
                    return;
                }
                mRadioButton.setChecked(selected);
                updatePreviewAnimation(selected);
            }

            private void updatePreviewAnimation(boolean shouldRunAnimation) {
                AnimationDrawable frameAnimation = (AnimationDrawable) mImageView.getBackground();
                // Start and stop happen only on a change of state; stopping also selects frame 0,
                // so an unselected preview rests on its first frame.
                if (shouldRunAnimation && !frameAnimation.isRunning()) {
                    frameAnimation.start();
                } else if (!shouldRunAnimation && frameAnimation.isRunning()) {
                    frameAnimation.stop();
                    frameAnimation.selectDrawable(0);
                }
            }
        }
    }
}

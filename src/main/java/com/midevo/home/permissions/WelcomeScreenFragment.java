package com.midevo.home.permissions;

import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midevo.home.R;
import com.midevo.home.settings.HomeSettingsPreferenceManager;

public class WelcomeScreenFragment extends Fragment {

    public interface WelcomeScreenListener {
        void onWelcomeScreenFinished(boolean sendPersonalData);
    }

    /**
     * One listener serves both buttons. The yes button's id gives true, and any other view gives
     * false.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WelcomeScreenListener listener = getListener();
            // When the host activity does not implement the listener, a click does nothing, and
            // the preference is not updated either.
            if (listener != null) {
                boolean eventResult = view.getId() == R.id.welcome_screen_button_yes;
                listener.onWelcomeScreenFinished(eventResult);
                HomeSettingsPreferenceManager.updateSourceForPersonalizeRecommendations(eventResult,
                        "WelcomeScreen",
                        view.getContext());
            }
        }
    };

    public static WelcomeScreenFragment newInstance() {
        return new WelcomeScreenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.welcome_screen_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init(view);
    }

    private void init(View rootView) {
        CharSequence legalInfoString = createClickableText();

        TextView titleTextView = (TextView) rootView.findViewById(R.id.welcome_screen_details);
        // Without LinkMovementMethod the clickable spans would not receive taps.
        titleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        titleTextView.setText(legalInfoString);

        rootView.findViewById(R.id.welcome_screen_button_yes).setOnClickListener(mClickListener);
        rootView.findViewById(R.id.welcome_screen_button_no).setOnClickListener(mClickListener);
    }

    private WelcomeScreenListener getListener() {
        if (getActivity() instanceof WelcomeScreenListener) {
            return (WelcomeScreenListener) getActivity();
        } else {
            return null;
        }
    }

    /**
     * Creates a clickable text.
     * @return CharSequence with home:// urls replaced by clickables
     */
    private CharSequence createClickableText() {
        // getText keeps the styled resource, so anchor tags become URLSpan objects; a plain string
        // would lose them.
        CharSequence violatingText = getText(R.string.welcome_screen_body);
        SpannableStringBuilder ssb = new SpannableStringBuilder(violatingText);
        // Generate spans form the original URLSpan
        URLSpan[] spans = ssb.getSpans(0, violatingText.length(), URLSpan.class);
        // Spans whose URL has any other scheme keep their URLSpan and behave as ordinary links.
        for (final URLSpan span : spans) {
            if (span.getURL().startsWith("home://")) {
                createClickableSpan(ssb, span);
            }
        }

        return ssb;
    }

    private void createClickableSpan(SpannableStringBuilder ssb, final URLSpan span) {
        ClickableSpan clickSpan = getClickableSpan(span);

        // Replace the span
        int start = ssb.getSpanStart(span);
        int end = ssb.getSpanEnd(span);
        int flags = ssb.getSpanFlags(span);
        // The old span is removed first so only the new one handles the tap; start, end and flags
        // are carried over unchanged.
        ssb.removeSpan(span);
        ssb.setSpan(clickSpan, start, end, flags);
    }

    private ClickableSpan getClickableSpan(final URLSpan span) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (span.getURL().equals("home://personaldata")) {
                    showPersonalDataDialog();
                }
            }
        };
    }

    private void showPersonalDataDialog() {
        PersonalDataDialog dialog = PersonalDataDialog.newInstance();
        // The class name serves as the fragment tag.
        dialog.show(getFragmentManager(), dialog.getClass().getName());
    }
}

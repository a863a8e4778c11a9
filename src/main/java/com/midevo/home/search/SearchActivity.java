package com.midevo.home.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevo.flix.util.Utils;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.permissions.LocationConsentActivity;
import com.midevo.home.search.suggest.OnlineSuggestions;
import com.midevo.home.search.suggest.OnlineSuggestionsStatusCallback;
import com.midevo.home.search.suggest.PopularGenreManager;
import com.midevo.home.search.suggest.PrivacyConsentActivity;
import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.storage.StorageManager;

@SuppressWarnings("deprecation")
public class SearchActivity extends Activity implements
        ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnTouchModeChangeListener,
        SearchAdapter.SearchSuggestionEventListener,
        OnlineSuggestionsStatusCallback {

    private static final String INSTANCE_STATE_CONFIGURATION = "instance_state_configuration";
    private static final String INSTANCE_STATE_PARTIALLY_OBSCURED =
            "instance_state_partially_obscured";

    private final Configuration mCurrentConfiguration = new Configuration();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SearchRecyclerView mSearchGridView;
    private SearchEditText mEditText;
    private ImageButton mClearButton;
    private ImageButton mBackButton;

    private SearchSuggestionsAdapter mSuggestionsAdapter;
    private SearchResultAdapter mSearchResultAdapter;

    private UserSettings mUserSettings;
    private PopularGenreManager mGenreManager;

    private boolean mShouldShowStatusBar;

    private boolean mIsEditTextWatcherEnabled = false;
    private ForegroundColorSpan mAutoCompletedTextForegroundColorSpan;
    private int mEnteredSearchTextLength;

    private final Rect mTmpRect = new Rect();
    private LinearLayout mContainerView;
    private int mPartiallyObscuredThreshold;
    private boolean mIsPartiallyObscured;

    private OnlineSuggestions.PermissionRequestCallback mCallback;

    private static final int PRIVACY_CONSENT_ACTIVITY_REQUEST_CODE = 1;
    private static final int LOCATION_CONSENT_ACTIVITY_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);
        mUserSettings = ((HomeApplication) getApplication()).getUserSettings();
        mGenreManager = StorageManager.getGenreManager(this);
        initScreenOrientation();
        setupSearchGridView();
        setupEditText();
        setupButtons();
        setupContainerView();
        initKeyboardVisibility(savedInstanceState);
        initStatusBarVisibility();
        initConfiguration(savedInstanceState);
        // The default result is cancelled, so any exit other than a selection reports no choice.
        setResult(Activity.RESULT_CANCELED, null);
        // Show the search box if we don't need to ask for privacy
        if (mUserSettings.isOnlineSuggestionsEnabled()) {
            updateWelcomeScreenStatus();
        } else {
            showContainer();
        }
    }

    private void setupSearchGridView() {
        int numOfColumns = getResources().getInteger(R.integer.search_screen_num_columns);
        mSearchGridView = (SearchRecyclerView) findViewById(R.id.search_grid_view);
        // Setup GridLayoutManager
        GridLayoutManager manager = new GridLayoutManager(this, numOfColumns);
        mSearchGridView.setLayoutManager(manager);
        mSearchGridView.addItemDecoration(new MarginDividerDecoration(this));
        // Setup SearchResultAdapter
        mSearchResultAdapter = new SearchResultAdapter(this, numOfColumns, mUserSettings);
        mSearchResultAdapter.setSearchSuggestionEventListener(this);
        // The SearchSuggestionsModel is provided by the application
        SearchSuggestionsModel model = HomeApplication.getSearchSuggestionsModel(this);
        mSuggestionsAdapter = new SearchSuggestionsAdapter(this, mUserSettings, model,
                numOfColumns, this);
        mSuggestionsAdapter.setSearchSuggestionEventListener(this);
        // Use the span sizes of the suggestions adapter
        manager.setSpanSizeLookup(mSuggestionsAdapter.getSpanSizeLookup());
        // Setup RecyclerView
        mSearchGridView.setUserSettings(mUserSettings);
        mSearchGridView.setAdapter(mSuggestionsAdapter);
        mSearchGridView.setViewListener(mSearchGridViewListener);
        // Scroll listener to dismiss the keyboard and clear focus from the EditText
        mSearchGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the start of a drag hides the keyboard; flings and settling do not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                    mEditText.clearFocus();
                    mSearchGridView.requestFocus();
                }
            }
        });
    }

    private void setupEditText() {
        // Setup EditText
        final int autoCompleteTextColor = Utils.ColorUtils.multiplyAlpha(
                ActivityCompat.getColor(this, R.color.search_text_color), 0.5f);
        mAutoCompletedTextForegroundColorSpan = new ForegroundColorSpan(autoCompleteTextColor);
        mEditText = (SearchEditText) findViewById(R.id.search_edit_text);
        mEditText.addTextChangedListener(mEditTextWatcher);
        mEditText.setOnEditorActionListener(mEditorActionListener);
        mEditText.setOnKeyListener(mEditTextKeyListener);
        mEditText.setTextSelectionChangedListener(mTextSelectionChangedListener);
        mEditText.setOnFocusChangeListener(mEditTextFocusChangedListener);
    }

    private void setupButtons() {
        // Close Button
        mBackButton = (ImageButton) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_CANCELED, new Intent());
            }
        });
        // Clear Button
        mClearButton = (ImageButton) findViewById(R.id.clear_button);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("", TextView.BufferType.EDITABLE);
                mSearchGridView.clearFocus();
                mEditText.requestFocus();
            }
        });
    }

    private void setupContainerView() {
        mContainerView = (LinearLayout) findViewById(R.id.container);
        mPartiallyObscuredThreshold = getResources().getDimensionPixelSize(
                R.dimen.search_partially_obscured_threshold);
        // Listen for touch mode changes and layout changes
        ViewTreeObserver observer = mContainerView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnTouchModeChangeListener(this);
            observer.addOnGlobalLayoutListener(this);
        }
    }


    private void showSearchResults() {
        GridLayoutManager manager = (GridLayoutManager) mSearchGridView.getLayoutManager();
        // The span lookup is switched before the adapter so the new items are laid out with
        // matching span sizes.
        manager.setSpanSizeLookup(mSearchResultAdapter.getSpanSizeLookup());
        mSearchGridView.swapAdapter(mSearchResultAdapter, false /*removeAndRecycleExistingViews*/);
        mClearButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PRIVACY_CONSENT_ACTIVITY_REQUEST_CODE) {
            onPrivacyRequestFinished(resultCode);
        }

        // The location callback is kept from the request and told whether the consent activity
        // returned RESULT_OK.
        if (requestCode == LOCATION_CONSENT_ACTIVITY_REQUEST_CODE) {
            if (mCallback != null) {
                mCallback.onRequestComplete(resultCode == Activity.RESULT_OK);
            }
        }
    }

    private void onPrivacyRequestFinished(int resultCode) {
        if (resultCode == RESULT_OK) {
            mUserSettings.setPersonalizeRecommendations(true, "WelcomeScreen");
            mSuggestionsAdapter.reloadPersonalizedRecommendations(this);
        }
        // The container is shown whether consent was given or refused.
        showContainer();
    }

    private void showContainer() {
        mContainerView.setVisibility(View.VISIBLE);
    }

    private void showSuggestions() {
        GridLayoutManager manager = (GridLayoutManager) mSearchGridView.getLayoutManager();
        manager.setSpanSizeLookup(mSuggestionsAdapter.getSpanSizeLookup());
        mSearchGridView.swapAdapter(mSuggestionsAdapter, false /*removeAndRecycleExistingViews*/);
        mClearButton.setVisibility(View.INVISIBLE);
    }

    private SearchAdapter getCurrentSearchAdapter() {
        return (SearchAdapter) mSearchGridView.getAdapter();
    }

    private void initScreenOrientation() {
        final boolean isDoublePortrait = getResources().getBoolean(R.bool.search_portrait);
        // Portrait is fixed when the resource asks for it; otherwise the sensor decides.
        final int requestedOrientation = isDoublePortrait ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        setRequestedOrientation(requestedOrientation);
    }

    private void initKeyboardVisibility(Bundle savedInstanceState) {
        // Set if and when to auto-show keyboard: depending on if we have an instance state or not
        // and if we show the keyboard by default or not.
        Window window = getWindow();
        if (window != null) {
            boolean isKeyboardShown = false;
            if (savedInstanceState != null) {
                mIsPartiallyObscured =
                        savedInstanceState.getBoolean(INSTANCE_STATE_PARTIALLY_OBSCURED, false);
                // After recreation the keyboard is shown again only if the window was judged
                // partially obscured, i.e. the keyboard was probably open.
                isKeyboardShown = mIsPartiallyObscured;
            } else {
                UserSettings settings = ((HomeApplication) getApplication()).getUserSettings();
                isKeyboardShown = settings.isKeyboardShownWhenEnteringSearchApps();
            }
            final int softInputMode = isKeyboardShown ?
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE :
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            window.setSoftInputMode(
                    softInputMode | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            if (isKeyboardShown) {
                mEditText.requestFocus();
            }
        }
    }

    private void initStatusBarVisibility() {
        Window window = getWindow();
        if (window != null) {
            Bundle extras = getIntent().getExtras();
            final boolean isStatusBarShown;
            // With no extras, the status bar is hidden.
            if (extras != null) {
                isStatusBarShown = extras.getBoolean(
                        "com.midevo.home.search.intent.extra.SHOW_STATUS_BAR", false);
            } else {
                isStatusBarShown = false;
            }
            if (isStatusBarShown) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            mShouldShowStatusBar = isStatusBarShown;
        }
    }

    private void initConfiguration(Bundle savedInstanceState) {
        mCurrentConfiguration.setTo(getResources().getConfiguration());
        boolean shouldBeFinished = false;
        if (savedInstanceState != null) {
            Configuration oldConfiguration =
                    savedInstanceState.getParcelable(INSTANCE_STATE_CONFIGURATION);
            shouldBeFinished = checkIfActivityShouldBeFinishedDueToConfigChange(oldConfiguration);
        }
        // Finishing is posted rather than run directly so that onCreate finishes first.
        if (shouldBeFinished) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishWithResult(RESULT_CANCELED, new Intent());
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        // Cleanup resources/listeners
        mEditText.removeTextChangedListener(mEditTextWatcher);
        mEditText.setOnKeyListener(null);
        mEditText.setTextSelectionChangedListener(null);
        mEditText.setOnFocusChangeListener(null);
        mSearchGridView.setViewListener(null);
        mSearchGridView.clearOnScrollListeners();
        mSearchResultAdapter.onDestroy();
        mBackButton.setOnClickListener(null);
        mClearButton.setOnClickListener(null);
        ViewTreeObserver observer = mContainerView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnTouchModeChangeListener(this);
            observer.removeOnGlobalLayoutListener(this);
        }
        // Pending posted clicks or finishes are dropped so they cannot run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The auto-completed suffix is trimmed before saving so a restored instance sees only what
        // the user typed; the range check keeps substring within bounds, e.g. length 6 with 2
        // typed saves "ca".
        if (mEditText.length() > 0 && mEnteredSearchTextLength >= 0
                && mEnteredSearchTextLength < mEditText.length()) {
            // updateEditText turns the watcher off, so this trim does not alter the results or the
            // typed length.
            updateEditText(mEditText.getText().toString().substring(0, mEnteredSearchTextLength));
            setCursorPositionInEditText(mEditText.length());
        }
        // The state is saved after the trim so the restored EditText holds the typed text only.
        super.onSaveInstanceState(outState);
        outState.putParcelable(INSTANCE_STATE_CONFIGURATION, mCurrentConfiguration);
        outState.putBoolean(INSTANCE_STATE_PARTIALLY_OBSCURED, mIsPartiallyObscured);
        // With the status bar hidden, focus moves off the EditText and the keyboard is closed
        // before the activity goes to the background.
        if (!mShouldShowStatusBar) {
            mEditText.clearFocus();
            mSearchGridView.requestFocus();
            hideKeyboard();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore Editable
        String text = mEditText.getText().toString();
        mSearchResultAdapter.update(text);
        // The restored text was already trimmed to the typed part, so its length is the typed
        // length.
        mEnteredSearchTextLength = text.length();
        if (mEnteredSearchTextLength > 0) {
            showSearchResults();
        } else {
            showSuggestions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Model changes are received only between onResume and onPause.
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.registerForModelChanges();
            mSuggestionsAdapter.updateRecommendations(this);
        }
        // The watcher runs only while resumed, so text restored during recreation does not trigger
        // searches; onRestoreInstanceState refreshes the results itself.
        mIsEditTextWatcherEnabled = true;
        TrackingUtil.setScreen("Search");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSuggestionsAdapter != null) {
            // Stop receiving messages from the SearchSuggestionsModel in the adapter
            mSuggestionsAdapter.unregisterForModelChanges();
        }
        // Disable the TextWatcher of the EditText
        mIsEditTextWatcherEnabled = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The suggestions adapter is destroyed only when finishing, not on a plain stop, so it
        // survives going to the background.
        if (isFinishing()) {
            mSuggestionsAdapter.onDestroy();
        }
    }

    private final SearchRecyclerView.SearchRecyclerViewListener mSearchGridViewListener =
            new SearchRecyclerView.SearchRecyclerViewListener() {

                @Override
                public void onSearchSuggestionItemKeyEnterEvent(int searchSuggestionUniqueId) {
                    handleClickEvent(searchSuggestionUniqueId,
                            "com.midevo.home.search.intent.action.LAUNCH_ITEM");
                }

                @Override
                public void onSearchSuggestionItemKeyEnterEvent(
                        String searchSuggestionMarketUrlPath, String genre) {
                    onSuggestionClick(searchSuggestionMarketUrlPath, genre);
                }

                @Override
                public void onSelectedPositionChanged(int newPosition) {
                    GridLayoutManager layoutManager =
                            (GridLayoutManager) mSearchGridView.getLayoutManager();
                    getCurrentSearchAdapter().setSelectedPosition(newPosition, layoutManager);
                }
            };

    /**
     * TextWatcher that updates the displayed search result according to the entered search query
     */
    private final TextWatcher mEditTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mIsEditTextWatcherEnabled) {
                final String text = s.toString();
                final int textLength = text.length();

                // The adapter is swapped only on the empty/non-empty transition, so typing more
                // characters keeps the result adapter in place.
                if (mEnteredSearchTextLength > 0 && textLength == 0) {
                    // Switch to the search suggestions adapter
                    showSuggestions();
                } else if (mEnteredSearchTextLength == 0 && textLength > 0) {
                    // Switch to the search result adapter
                    showSearchResults();
                }

                // Only growth triggers auto-complete; deleting a character (including deleting the
                // selected suggestion) must not re-insert it, or backspace could never remove it.
                final boolean onlyAddChar = textLength > mEnteredSearchTextLength;
                // This count is the user's own typed length; updateEditText keeps auto-completed
                // characters from changing it because the watcher is off during the replacement.
                mEnteredSearchTextLength = textLength;

                // Update the result grid
                mSearchResultAdapter.update(text);

                // Auto-complete text in EditText, only if the user added a character
                if (onlyAddChar) {
                    autoCompleteEditText(text);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Listener for handling different key events from search button on soft keyboard
     */
    private final TextView.OnEditorActionListener mEditorActionListener =
            new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            final SearchAdapter adapter = getCurrentSearchAdapter();
            int id = adapter.getFirstSearchSuggestionId();
            // Integer.MIN_VALUE marks "no suggestion"; the editor action posts the click so it
            // runs after the current key event returns.
            if (id != Integer.MIN_VALUE) {
                postClickEvent(id, "com.midevo.home.search.intent.action.LAUNCH_ITEM");
            } else if (adapter instanceof SearchResultAdapter) {
                // There is no item to click on: search on Google Play instead
                handleSearchOnGooglePlay((SearchResultAdapter) adapter);
            }
            return true; // return true to consume the event
        }
    };

    /**
     * Listener for handling hardware key presses in the EditText
     */
    private final View.OnKeyListener mEditTextKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean result = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                final SearchAdapter adapter = getCurrentSearchAdapter();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        int id = adapter.getFirstSearchSuggestionId();
                        // Hardware Enter handles the click immediately, unlike the IME action,
                        // which posts it.
                        if (id != Integer.MIN_VALUE) {
                            // There is an entry label and a corresponding search suggestion
                            handleClickEvent(id,
                                    "com.midevo.home.search.intent.action.LAUNCH_ITEM");
                            result = true;
                        } else if (adapter instanceof SearchResultAdapter) {
                            // There is no item to click on: search on Google Play instead
                            handleSearchOnGooglePlay((SearchResultAdapter) adapter);
                            // The key is consumed only when something was launched; otherwise it
                            // falls through to normal handling.
                            result = true;
                        }
                        break;

                    default:
                        break;
                }
            }
            return result;
        }
    };

    private void handleSearchOnGooglePlay(SearchResultAdapter adapter) {
        String query = adapter.getGooglePlayQuery();
        // An empty query launches nothing, so an empty field does not open the store.
        if (!TextUtils.isEmpty(query)) {
            // In the case of generic search, there is no genre
            onSuggestionClick(query, null);
        }
    }

    private final SearchEditText.SearchEditTextSelectionChangedListener mTextSelectionChangedListener =
            new SearchEditText.SearchEditTextSelectionChangedListener() {

                @Override
                public void onTextSelectionChanged(int start, int end) {
                    // Remove the foreground color when the user clears a text selection
                    if (!mEditText.hasSelection()) {
                        removeForegroundColorOnAutoCompletedText();
                    }
                }
            };

    private final View.OnFocusChangeListener mEditTextFocusChangedListener =
            new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Remove the foreground color when the user clears the focus from the edittext
            if (!hasFocus) {
                removeForegroundColorOnAutoCompletedText();
            }
        }
    };

    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        // When leaving touch mode (e.g. D-pad use), focus returns to the EditText and the keyboard
        // is hidden.
        if (!isInTouchMode) {
            hideKeyboard();
            mSearchGridView.clearFocus();
            mEditText.requestFocus();
        }
        // Disable selection on MediaViews when entering touch mode (and vice versa)
        final boolean enableSelectionOnViews = !isInTouchMode;
        mSearchResultAdapter.enableViewSelection(enableSelectionOnViews);
        mSuggestionsAdapter.enableViewSelection(enableSelectionOnViews);
    }

    @Override
    public void onGlobalLayout() {
        // A new Rect is made on each layout pass; mTmpRect is kept for click source bounds.
        Rect visibleRect = new Rect();
        mContainerView.getWindowVisibleDisplayFrame(visibleRect);
        final int visibleWindowHeight = visibleRect.bottom - visibleRect.top;
        final int totalWindowHeight = mContainerView.getRootView().getHeight();
        final int heightToVisibleWindowDiff = totalWindowHeight - visibleWindowHeight;
        // The window is treated as partially obscured when the hidden part of the root view
        // reaches the threshold, e.g. a root of 1920 with a visible frame of 1100 gives 820,
        // compared to search_partially_obscured_threshold.
        mIsPartiallyObscured = (heightToVisibleWindowDiff >= mPartiallyObscuredThreshold);
    }

    @Override
    public void onSuggestionClick(int searchSuggestionUniqueId, View view) {
        handleClickEvent(searchSuggestionUniqueId, view,
                "com.midevo.home.search.intent.action.LAUNCH_ITEM");
    }

    @Override
    public void onSuggestionClick(String searchSuggestionMarketUrlPath, String genre) {
        // Check if Google Play is installed on the device and start it if so. Otherwise the browser
        // will be started
        final String marketPrefix = "market://";
        boolean marketStarted = true;
        try {
            Intent intent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse(marketPrefix + searchSuggestionMarketUrlPath));
            startActivity(intent);
        } catch (ActivityNotFoundException marketNotFoundException) {
            marketStarted = false;
        }
        if (!marketStarted) {
            // Start browser instead
            final String playStorePrefix = "https://play.google.com/store/";
            Intent intent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse(playStorePrefix + searchSuggestionMarketUrlPath));
            // This second startActivity is not guarded and throws if no browser is installed.
            startActivity(intent);
        }
        // Save genre information (if available) for usage in the genre manager
        if (!TextUtils.isEmpty(genre)) {
            storeGenre(genre);
        }
    }

    /**
     * Store away the given genre in the genre manager.
     * @param genre the genre
     */
    private void storeGenre(String genre) {
        mGenreManager.update(genre);
    }


    /**
     * Auto-completes the edit text, i.e., lets the edit text display the auto-completed first
     * search label. The auto-completed the first search label is suffixed to the entered search
     * message and drawn with a representative foreground color in the edit text.
     * @param enteredText the previous state of the text that will be auto-completed
     */
    private void autoCompleteEditText(String enteredText) {
        // Auto-complete the EditText with the beginning of the first search result label
        final String matchingString = mSearchResultAdapter.getFirstSearchLabel();
        // Auto-complete replaces the whole text with the label, so the user's letters take the
        // label's casing; the check compares case-insensitively.
        if (isOkToAutoCompleteText(enteredText, matchingString)) {
            // Set the text of the EditText to search result, then change the color of the part of
            // EditText that is added by the auto-complete functionality
            updateEditText(matchingString);
            // Change foreground color of the text that has been added
            Spannable spannable = mEditText.getText();
            // The span starts at the old text length, so it covers only the appended suffix; e.g.
            // typed "ca" and label "Camera" colours and selects indices 2..6, "mera", so the next
            // keystroke replaces the suggestion.
            spannable.setSpan(mAutoCompletedTextForegroundColorSpan, enteredText.length(),
                    mEditText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Select the auto-completed part of the text
            mEditText.setSelection(enteredText.length(), mEditText.length());
        }
    }

    /**
     * Checks if the entered text can be auto-completed with the given matching text. The
     * requirements on the input for this to be valid are:
     * <ol>
     * <li>The entered text must be shorter than the new text</li>
     * <li>the beginning of the new text must match the whole entered text</li>
     * </ol>
     * @param enteredText the text that should be auto-completed.
     * @param newText the text that will be used for auto-completion, could be null
     * @return true if the auto-complete can be performed (the requirements above are met), false
     *         otherwise
     */
    private static boolean isOkToAutoCompleteText(String enteredText, String newText) {
        // The length check comes first so substring never runs past the end of newText; an empty
        // enteredText matches any longer label.
        return (newText != null && newText.length() > enteredText.length())
                && (enteredText.equalsIgnoreCase(newText.substring(0, enteredText.length())));
    }

    /**
     * Removes the foreground color of the auto completed search label in the edit text, if such
     * exist.
     */
    private void removeForegroundColorOnAutoCompletedText() {
        Spannable spannable = mEditText.getText();
        // Removal is skipped on empty text.
        if (spannable.length() > 0) {
            spannable.removeSpan(mAutoCompletedTextForegroundColorSpan);
        }
    }

    /**
     * Changes the EditText to the specified text.
     * @param text the text to set in the EditText
     */
    private void updateEditText(String text) {
        // Disable listening to updates while the text is replaced
        boolean wasEditTextWatcherEnabled = mIsEditTextWatcherEnabled;
        // Without this, setText would re-enter onTextChanged and auto-complete or re-run the
        // search on our own replacement.
        mIsEditTextWatcherEnabled = false;
        mEditText.setText(text, TextView.BufferType.EDITABLE);
        mIsEditTextWatcherEnabled = wasEditTextWatcherEnabled;
    }

    /**
     * Sets the cursor position in the EditText to the specified location.
     * @param newPosition the new position of the cursor. The position is only changed if it
     *            represents a valid location in the EditText.
     */
    private void setCursorPositionInEditText(int newPosition) {
        // Out-of-range positions are ignored rather than passed to Selection.
        if (newPosition >= 0 && newPosition <= mEditText.length()) {
            Editable etext = mEditText.getText();
            Selection.setSelection(etext, newPosition);
        }
    }

    /**
     * Hides the (software) keyboard, if visible.
     */
    private void hideKeyboard() {
        Window window = getWindow();
        if (window != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
            // The soft-input state is also set to hidden so the window does not show the keyboard
            // again on refocus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Posts a clickEvent message, given the specified <code>searchSuggestionId</code> and
     * <code>intentAction</code>, to the main thread. This method is used when a click event is
     * triggered by the keyboard (the return key in particular).
     * @param searchSuggestionId the search suggestion id
     * @param intentAction the action of the intent that will be launched
     */
    private void postClickEvent(final int searchSuggestionId, final String intentAction) {
        if (searchSuggestionId != Integer.MIN_VALUE) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleClickEvent(searchSuggestionId, intentAction);
                }
            });
        }
    }

    /**
     * Handles click event, given the specified <code>searchSuggestionId</code> and
     * <code>intentAction</code>, by finishing the SearchActivity with
     * <code>RESULT_OK</code> and the proper intent (given the values of <code>searchSuggestionId</code>
     * and <code>intentAction</code>).
     * If the given <code>searchSuggestionId</code> is <code>Integer.MIN_VALUE</code>, no action
     * will occur.
     *
     * @param searchSuggestionId the search suggestion id
     * @param intentAction the action for the intent to be created and sent as the result to
     *            calling application
     */
    private void handleClickEvent(int searchSuggestionId, String intentAction) {
        // Retrieve the View corresponding to the clicked SearchSuggestion
        View view = getViewFromSearchSuggestionId(searchSuggestionId);
        handleClickEvent(searchSuggestionId, view, intentAction);
    }

    /**
     * Handles click event, given the specified <code>searchSuggestionId</code> and
     * <code>intentAction</code>, by finishing the SearchActivity with
     * <code>RESULT_OK</code> and the proper intent (given the values of <code>searchSuggestionId</code>
     * and <code>intentAction</code>).
     * If the given <code>searchSuggestionId</code> is <code>Integer.MIN_VALUE</code>, no action
     * will occur.
     *
     * @param searchSuggestionId the search suggestion id
     * @param view the View corresponding to the clicked element
     * @param intentAction the action for the intent to be created and sent as the result to
     *            calling application
     */
    private void handleClickEvent(int searchSuggestionId, View view, String intentAction) {
        // Only react to clicks on actual search suggestions
        if (searchSuggestionId != Integer.MIN_VALUE) {
            // Create the intent
            Intent intent = new Intent(intentAction);
            // Source bounds are set only when the item view is on screen; otherwise the intent
            // goes without them.
            if (view != null && view.getGlobalVisibleRect(mTmpRect)) {
                // Set the source bounds of the intent
                intent.setSourceBounds(mTmpRect);
            }
            intent.putExtra("com.midevo.home.search.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID",
                    searchSuggestionId);
            // Return RESULT_OK as they made a selection.
            finishWithResult(RESULT_OK, intent);
        }
    }

    /**
     * Returns the view corresponding to the given <code>id</code>, i.e., the item view of the
     * search suggestion identified by <code>id</code>. If no such view can be found, this method
     * will return <code>null</code>.
     * @param id the unique id of the search suggestion
     * @return the item view of the search suggestion specified by <code>id</code>, or
     *         <code>null</code> if the view cannot be found
     */
    private View getViewFromSearchSuggestionId(int id) {
        View clickedView = null;
        SearchAdapter adapter = getCurrentSearchAdapter();
        int position = adapter.getPositionFromSuggestionId(id);
        if (position != RecyclerView.NO_POSITION) {
            // Only views currently laid out are found; an off-screen suggestion gives null and the
            // click goes without bounds.
            RecyclerView.ViewHolder holder = mSearchGridView.findViewHolderForLayoutPosition(position);
            if (holder != null) {
                clickedView = holder.itemView;
            }
        }
        return clickedView;
    }

    /**
     * Finishes the SearchActivity and saves the provided <code>result</code> and
     * <code>resultData</code>. Note: If the current activity is already finishing, no action will
     * occur.
     * @param result Result of SearchActivity. Should be <code>RESULT_OK</code> when
     *            search results are clicked and <code>RESULT_CANCELED</code>
     *            otherwise.
     * @param resultData Result data for the calling application.
     */
    private void finishWithResult(int result, Intent resultData) {
        // Hide keyboard (if visible), clear the text and remove focus from the EditText
        // when leaving the SearchActivity
        hideKeyboard();
        updateEditText("");
        mEditText.clearFocus();
        // Keyboard hiding and text clearing run even when already finishing; only the result and
        // finish are skipped, so the first result set wins.
        if (!isFinishing()) {
            setResult(result, resultData);
            finish();
            // Zero means no enter animation; the leaving activity fades out.
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    /**
     * Checks if the given <code>oldConfiguration</code> implies that this activity should be
     * finished, i.e., whether it differs from the current configuration by something other than
     * an orientation change.
     * @param oldConfiguration configuration to compare against the current configuration
     * @return true if the current activity should be finished; false otherwise
     */
    private boolean checkIfActivityShouldBeFinishedDueToConfigChange(Configuration
            oldConfiguration) {
        boolean shouldBeFinished = false;
        if (oldConfiguration != null) {
            // Diff the configurations
            final int changes = oldConfiguration.diff(mCurrentConfiguration);
            // A saved configuration equal to the current one gives zero changes and keeps the
            // activity.
            final boolean isConfigChange = (changes != 0);
            final boolean isOrientationChange =
                    (changes & ActivityInfo.CONFIG_ORIENTATION) ==
                    ActivityInfo.CONFIG_ORIENTATION;
            shouldBeFinished = (isConfigChange && !isOrientationChange);
        }
        return shouldBeFinished;
    }

    @Override
    public void onOnlineSuggestionsLoadStarted() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onOnlineSuggestionsLoaded() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    @Override
    public void onRequestLocation(OnlineSuggestions.PermissionRequestCallback callback) {
        // Pass on the current requested orientation to the consent activity
        int orientation = getRequestedOrientation();
        Intent intent = new Intent(this, LocationConsentActivity.class);
        intent.putExtra("key_requested_orientation", orientation);
        intent.putExtra("key_show_permission_denied", false);
        startActivityForResult(intent, LOCATION_CONSENT_ACTIVITY_REQUEST_CODE);
        // The callback is stored after startActivityForResult; the result arrives later through
        // onActivityResult, so the order is harmless.
        mCallback = callback;
    }

    private void updateWelcomeScreenStatus() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SharedPreferences prefs = getPreferences(SearchActivity.this);
                boolean isAccepted = prefs.getBoolean("is_privacy_accepted", false);
                boolean isWelcomeScreenAlreadySeen =
                        prefs.getBoolean("has_seen_welcome_screen", false);
                String source =
                        HomeSettingsPreferenceManager.getSourceForOnlineSearchOn(SearchActivity.this);

                // The welcome screen is shown at most once, never after privacy was accepted, and
                // not when online search was turned on from SettingsActivity.
                boolean shouldShowWelcomeScreen =
                        !isAccepted && !isWelcomeScreenAlreadySeen &&
                        !source.equals("SettingsActivity");
                if (shouldShowWelcomeScreen) {
                    // The flag is written before the screen is shown, so a crash or back press
                    // will not show it again.
                    prefs.edit().putBoolean("has_seen_welcome_screen", true).apply();
                }
                return shouldShowWelcomeScreen;
            }

            @Override
            protected void onPostExecute(Boolean shouldShowWelcomeScreen) {
                if (shouldShowWelcomeScreen) {
                    showWelcomeScreen();
                } else {
                    showContainer();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showWelcomeScreen() {
        // Pass on the current requested orientation to the consent activity
        int orientation = getRequestedOrientation();
        Intent intent = new Intent(this, PrivacyConsentActivity.class);
        intent.putExtra("key_requested_orientation", orientation);
        startActivityForResult(intent, PRIVACY_CONSENT_ACTIVITY_REQUEST_CODE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_search_prefs", Context.MODE_PRIVATE);

    }

}

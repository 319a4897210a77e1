/*
 * Builds a horizontal row of an EditText and a clear button in code and starts hidden. Each edit
 * cancels and reposts one Runnable, so only the last edit inside the interval reaches searchFor.
 * Open or closed lives in a BehaviorSubject, which isOpen, the observable and saveState read.
 * Closing and clearing empty the field through setTextSilently, whose flag makes the text watcher
 * skip the search; setSearchString and restoreState set text normally, so they do trigger one.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.util.TextWatcherAdapter;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A search bar: a text field and a clear button. It starts closed (gone); {@link #open} shows it,
 * {@link #close} empties and hides it. The text typed is handed to the {@link EventHandler} once
 * the typing has paused for the delayed search interval.
 */
public class CustomSearchView extends LinearLayout {

    public interface EventHandler {
        void searchFor(String searchString);

        void onOpened();

        void onClosed();

        void onClear();
    }

    /**
     * Debounce used until setDelayedSearchInterval changes it.
     */
    private static final long DEFAULT_DELAYED_SEARCH_INTERVAL_MS = 300;
    private static final String KEY_OPEN = "CustomSearchView.Open";
    private static final String KEY_TEXT = "CustomSearchView.Text";

    private final EditText mEditText;
    private final ImageView mClearButton;
    /**
     * Main-thread handler used only to post and cancel mSearch.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts false, matching the GONE visibility set at the end of the constructor.
     */
    private final BehaviorSubject<Boolean> mIsOpen = BehaviorSubject.createDefault(false);

    @Nullable
    private EventHandler mEventHandler;
    private long mDelayedSearchInterval = DEFAULT_DELAYED_SEARCH_INTERVAL_MS;
    /** While true, text changes are not reported as searches (closing empties the field). */
    private boolean mSilent;

    /**
     * Reads the field when it runs, so it searches the text current when the delay ends rather
     * than when it was posted.
     */
    private final Runnable mSearch = new Runnable() {
        @Override
        public void run() {
            if (mEventHandler != null) {
                mEventHandler.searchFor(getSearchString());
            }
        }
    };

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new EditText(context);
        mEditText.setId(View.generateViewId());
        mEditText.setHint(R.string.tSearch);
        mEditText.setSingleLine(true);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 gives the field all the width the clear button leaves.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mClearButton = new ImageView(context);
        mClearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mClearButton.setContentDescription(context.getString(R.string.tSearch));
        // Clearing empties the field without a search and reports onClear, but leaves the view
        // open.
        mClearButton.setOnClickListener(v -> clear());
        addView(mClearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mSilent) {
                    return;
                }
                // Cancelling first restarts the wait: typing "a", "ab", "abc" 100 ms apart with a
                // 300 ms interval gives one search for "abc", 300 ms after the last key; an
                // interval of 0 or less searches at once, inside the watcher.
                mHandler.removeCallbacks(mSearch);
                if (mDelayedSearchInterval <= 0) {
                    mSearch.run();
                } else {
                    mHandler.postDelayed(mSearch, mDelayedSearchInterval);
                }
            }
        });

        setVisibility(GONE);
    }

    public void setEventHandler(@Nullable EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /** How long the typing must pause before the text is searched for; 0 searches at once. */
    public void setDelayedSearchInterval(long intervalMs) {
        mDelayedSearchInterval = intervalMs;
    }

    public void open(boolean showKeyboard) {
        // onOpened and the true emission happen only on a change from closed to open; opening an
        // open view only refocuses it and may show the keyboard.
        boolean wasOpen = isOpen();
        setVisibility(VISIBLE);
        mEditText.requestFocus();
        if (showKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        if (!wasOpen) {
            mIsOpen.onNext(true);
            if (mEventHandler != null) {
                mEventHandler.onOpened();
            }
        }
    }

    public void close() {
        // Cancelled so no search fires for text typed just before closing.
        mHandler.removeCallbacks(mSearch);
        setTextSilently("");
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        mEditText.clearFocus();
        setVisibility(GONE);
        // False is emitted only when it was open, yet onClosed is called on every close, even of a
        // closed view.
        if (isOpen()) {
            mIsOpen.onNext(false);
        }
        if (mEventHandler != null) {
            mEventHandler.onClosed();
        }
    }

    public boolean isOpen() {
        return Boolean.TRUE.equals(mIsOpen.getValue());
    }

    /** Emits whether the search view is open, first the current state. */
    public Observable<Boolean> getIsOpenObservable() {
        // A BehaviorSubject hands new subscribers its current value; distinctUntilChanged drops
        // repeats.
        return mIsOpen.distinctUntilChanged();
    }

    public boolean isEmpty() {
        return getSearchString().isEmpty();
    }

    /** Puts the text in the field; it is searched for as if typed. */
    public void setSearchString(@Nullable String searchString) {
        // Null becomes empty and the cursor goes to the end; the text is not set silently, so the
        // watcher schedules a search.
        String text = searchString == null ? "" : searchString;
        mEditText.setText(text);
        mEditText.setSelection(text.length());
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putBoolean(KEY_OPEN, isOpen());
        state.putString(KEY_TEXT, getSearchString());
        return state;
    }

    /** Reopens the search view with its saved text; a null state changes nothing. */
    public void restoreState(@Nullable Bundle state) {
        // Only a state saved while open has an effect; a closed state leaves the view as it is.
        if (state == null || !state.getBoolean(KEY_OPEN, false)) {
            return;
        }
        // Opened before the text is set, so onOpened comes before the search the restored text
        // triggers.
        open(false);
        setSearchString(state.getString(KEY_TEXT, ""));
    }

    private void clear() {
        mHandler.removeCallbacks(mSearch);
        setTextSilently("");
        if (mEventHandler != null) {
            mEventHandler.onClear();
        }
    }

    private String getSearchString() {
        Editable text = mEditText.getText();
        // A null Editable is read as the empty string.
        return text == null ? "" : text.toString();
    }

    private void setTextSilently(String text) {
        // The finally resets the flag even if setText throws, which keeps later typing from being
        // ignored.
        mSilent = true;
        try {
            mEditText.setText(text);
        } finally {
            mSilent = false;
        }
    }
}

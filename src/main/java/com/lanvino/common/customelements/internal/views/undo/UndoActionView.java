package com.lanvino.common.customelements.internal.views.undo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * A bar that offers to undo what was just done ("Contact removed - Undo") for a while. The
 * listener hears whether the user chose undo, or that the bar went away without it (then what was
 * done stays done).
 */
public class UndoActionView extends LinearLayout {

    public interface UndoActionListener {
        void onUndoClicked();

        void onUndoHidden();
    }

    /** A listener that does nothing; override what you need. */
    public abstract static class UndoActionAdapter implements UndoActionListener {
        @Override
        public void onUndoClicked() {
        }

        @Override
        public void onUndoHidden() {
        }
    }

    private static final int DEFAULT_DURATION_MS = 3000;
    private static final long ANIMATION_MS = 200;

    private final TextView mMessage;
    private final Button mButton;
    @Nullable
    private UndoActionListener mListener;
    private int mDuration = DEFAULT_DURATION_MS;
    private boolean mHidden = true;

    private final Runnable mTimeout = () -> hide(true);

    public UndoActionView(Context context) {
        this(context, null);
    }

    public UndoActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);

        mMessage = new TextView(context);
        mMessage.setTextColor(Color.WHITE);
        addView(mMessage, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        mButton.setOnClickListener(v -> {
            if (mHidden) {
                return;
            }
            UndoActionListener listener = mListener;
            hideNow(false);
            if (listener != null) {
                listener.onUndoClicked();
            }
        });
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setVisibility(GONE);
    }

    public UndoActionView setMessageText(@StringRes int message) {
        mMessage.setText(message);
        return this;
    }

    public UndoActionView setMessageText(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    public UndoActionView setButtonText(@StringRes int text) {
        mButton.setText(text);
        return this;
    }

    /** How long the bar stays, in milliseconds. */
    public UndoActionView setDuration(int durationMs) {
        mDuration = durationMs;
        return this;
    }

    public UndoActionView setListener(@Nullable UndoActionListener listener) {
        mListener = listener;
        return this;
    }

    public boolean isHidden() {
        return mHidden;
    }

    /**
     * Shows the bar for its duration.
     *
     * @param maxLines how many lines the message may take
     */
    public void show(int maxLines) {
        removeCallbacks(mTimeout);
        mMessage.setMaxLines(maxLines);
        mHidden = false;
        animate().cancel();
        setAlpha(0f);
        setVisibility(VISIBLE);
        bringToFront();
        animate().alpha(1f).setDuration(ANIMATION_MS).setListener(null).start();
        postDelayed(mTimeout, mDuration);
    }

    /**
     * Hides the bar; the listener hears that the undo was not chosen.
     *
     * @param animated fade out rather than vanish at once
     */
    public void hide(boolean animated) {
        if (mHidden) {
            return;
        }
        UndoActionListener listener = mListener;
        hideNow(animated);
        if (listener != null) {
            listener.onUndoHidden();
        }
    }

    private void hideNow(boolean animated) {
        removeCallbacks(mTimeout);
        mHidden = true;
        animate().cancel();
        if (animated) {
            animate().alpha(0f).setDuration(ANIMATION_MS).withEndAction(() -> {
                if (mHidden) {
                    setVisibility(GONE);
                }
            }).start();
        } else {
            setVisibility(GONE);
        }
    }
}

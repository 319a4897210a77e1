/*
 * Shows three bullet characters in a row whose alpha pulses while started, and hides itself while
 * stopped. start() creates one repeating alpha animator per dot, each delayed a little more than
 * the one before, and stop() cancels them and restores full opacity. saveInstanceState() writes
 * just the running flag and the chat room flag. restoreInstanceState() replays them through
 * start() or stop(), so a restored indicator runs again only if it was running when saved.
 */
package com.lanvino.voip.ui.main.im.compoundviews;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Three dots that pulse while the other side of the conversation is typing. Hidden while
 * stopped.
 */
public class TypingIndicator extends LinearLayout {

    private static final String KEY_RUNNING = "RUNNING";
    private static final String KEY_CHAT_ROOM = "CHAT_ROOM";
    private static final int DOT_COUNT = 3;
    /**
     * One fade from full alpha to 0.2 takes this long. With REVERSE repeat, a fade out and back in
     * takes twice this, 1200 ms.
     */
    private static final long DOT_DURATION_MS = 600;

    private final TextView[] mDots = new TextView[DOT_COUNT];
    private final ObjectAnimator[] mAnimators = new ObjectAnimator[DOT_COUNT];
    private boolean mRunning;
    /** Whether the typing shown is in a chat room; kept so a restored indicator starts the same way. */
    private boolean mChatRoom;

    public TypingIndicator(Context context) {
        this(context, null);
    }

    public TypingIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < DOT_COUNT; i++) {
            TextView dot = new TextView(context);
            dot.setText("\u2022");
            dot.setTextSize(24);
            addView(dot, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mDots[i] = dot;
        }
        setVisibility(GONE);
    }

    /**
     * Shows the indicator and starts the animation.
     */
    public void start(boolean chatRoom) {
        // The flag is stored even when already running, so a second start() only updates it and
        // never adds a second set of animators.
        mChatRoom = chatRoom;
        if (mRunning) {
            return;
        }
        mRunning = true;
        setVisibility(VISIBLE);
        for (int i = 0; i < DOT_COUNT; i++) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mDots[i], "alpha", 1f, 0.2f);
            animator.setDuration(DOT_DURATION_MS);
            // The start delays stagger the dots by a third of the duration: i * 600 / 3 gives 0,
            // 200 and 400 ms for dots 0, 1 and 2, so the pulse moves from the first dot to the
            // last.
            animator.setStartDelay(i * DOT_DURATION_MS / DOT_COUNT);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.start();
            mAnimators[i] = animator;
        }
    }

    /**
     * Stops the animation and hides the indicator.
     */
    public void stop() {
        mRunning = false;
        for (int i = 0; i < DOT_COUNT; i++) {
            // Null before the first start() and after a stop(), so stop() may be called any number
            // of times.
            if (mAnimators[i] != null) {
                mAnimators[i].cancel();
                mAnimators[i] = null;
            }
            // A cancelled animator leaves the dot at whatever alpha it had reached, so full
            // opacity is set back here.
            mDots[i].setAlpha(1f);
        }
        setVisibility(GONE);
    }

    @NonNull
    public Parcelable saveInstanceState() {
        Bundle state = new Bundle();
        state.putBoolean(KEY_RUNNING, mRunning);
        state.putBoolean(KEY_CHAT_ROOM, mChatRoom);
        return state;
    }

    public void restoreInstanceState(@NonNull Parcelable state) {
        if (!(state instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) state;
        // A missing key reads as false, so a bundle without these keys stops the indicator.
        if (bundle.getBoolean(KEY_RUNNING, false)) {
            start(bundle.getBoolean(KEY_CHAT_ROOM, false));
        } else {
            stop();
        }
    }
}

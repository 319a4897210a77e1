package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that can blink (fade out and in, over and over), e.g. the recording dot.
 */
public class BlinkImageView extends AppCompatImageView {

    private static final long BLINK_DURATION_MS = 500;

    private AlphaAnimation mBlink;

    public BlinkImageView(Context context) {
        this(context, null);
    }

    public BlinkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isBlinking() {
        return mBlink != null;
    }

    public void startBlinking() {
        stopBlinking(true);
        mBlink = new AlphaAnimation(1f, 0f);
        mBlink.setDuration(BLINK_DURATION_MS);
        mBlink.setRepeatMode(Animation.REVERSE);
        mBlink.setRepeatCount(Animation.INFINITE);
        startAnimation(mBlink);
    }

    /**
     * @param immediately true stops at once; false lets the running blink finish its current
     *                    cycle first
     */
    public void stopBlinking(boolean immediately) {
        if (mBlink == null) {
            return;
        }
        if (immediately) {
            clearAnimation();
        } else {
            mBlink.setRepeatCount(0);
        }
        mBlink = null;
    }
}

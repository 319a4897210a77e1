package com.lanvino.common.customelements.internal.views.buttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button with two states, idle and active (hold, mute, ...): it shows the icon of its
 * state, and reports the state as selected.
 */
public class TwoStateImageView extends AppCompatImageView {

    private boolean mActive;
    @DrawableRes
    private int mIdleIcon;
    @DrawableRes
    private int mActiveIcon;

    public TwoStateImageView(Context context) {
        this(context, null);
    }

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
        setSelected(active);
        showIcon();
    }

    public void setIdleIcon(@DrawableRes int idleIcon) {
        mIdleIcon = idleIcon;
        showIcon();
    }

    public void setActiveIcon(@DrawableRes int activeIcon) {
        mActiveIcon = activeIcon;
        showIcon();
    }

    /** An icon of 0 (not given) leaves the image as it is. */
    private void showIcon() {
        int icon = mActive ? mActiveIcon : mIdleIcon;
        if (icon != 0) {
            setImageResource(icon);
        }
    }
}

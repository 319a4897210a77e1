package com.lanvino.common.customelements.internal.views.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button with two states, idle and active (hold, mute, ...): it shows the icon of its
 * state, and reports the state as selected. Its content description, when it has one, is written
 * under the icon as the button's word (the layout leaves room for it with bottom padding).
 */
public class TwoStateImageView extends AppCompatImageView {

    private boolean mActive;
    @DrawableRes
    private int mIdleIcon;
    @DrawableRes
    private int mActiveIcon;
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TwoStateImageView(Context context) {
        this(context, null);
    }

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mLabelPaint.setColor(Color.WHITE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = getContentDescription();
        if (!TextUtils.isEmpty(label)) {
            canvas.drawText(label.toString(), getWidth() / 2f, getHeight() - mLabelPaint.descent() - 2, mLabelPaint);
        }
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

package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Shows a text in the contrast color of the touched background while it is pressed, and in its
 * normal colors again when the touch ends. The touch is not consumed, so clicks still reach the
 * view.
 */
public class ColoringTouchListener implements View.OnTouchListener {

    private final TextView mTextView;
    /** The text's normal colors, given back when the touch ends. */
    private final ColorStateList mNormalColors;
    @ColorInt
    private final int mPressedColor;

    public ColoringTouchListener(TextView textView, @ColorInt int normalColor, @ColorInt int pressedBackgroundColor) {
        mTextView = textView;
        mNormalColors = Coloring.createContrastStateColors(normalColor, pressedBackgroundColor);
        mPressedColor = Coloring.getContrastColor(pressedBackgroundColor);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTextView.setTextColor(mPressedColor);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTextView.setTextColor(mNormalColors);
                break;
            default:
                break;
        }
        return false;
    }
}

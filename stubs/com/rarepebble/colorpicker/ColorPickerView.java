// Stand-in for the colour picker widget (com.rarepebble.colorpicker.ColorPickerView): a view with
// a hue/brightness field and a strip that shows the original colour beside the current one.
// Touching the field picks the current colour; getColor() reports it.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * In this stub, saturation and brightness share the vertical axis: down to halfway, saturation
 * rises from 0 to 1 at full brightness, then brightness falls to 0. Grey cannot be picked, and a
 * picked colour is always opaque. The library's picker instead chooses hue, saturation and
 * brightness separately and offers alpha and hex entry.
 */
public class ColorPickerView extends View {
    private static final int HUE_STEPS = 36;
    private static final int VALUE_STEPS = 10;

    private final Paint paint = new Paint();
    private int originalColor = Color.BLACK;
    private int currentColor = Color.BLACK;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (200 * context.getResources().getDisplayMetrics().density));
    }

    public void setOriginalColor(int color) {
        originalColor = color;
        invalidate();
    }

    public void setCurrentColor(int color) {
        currentColor = color;
        invalidate();
    }

    public int getColor() { return currentColor; }

    /** The colour of the field at (x, y): hue across, brightness down (white at the top edge). */
    private int colorAt(float x, float y) {
        float fieldTop = stripHeight();
        float w = Math.max(1, getWidth());
        float h = Math.max(1, getHeight() - fieldTop);
        float hue = Math.min(359.9f, Math.max(0f, x / w * 360f));
        float t = Math.min(1f, Math.max(0f, (y - fieldTop) / h));
        float saturation = Math.min(1f, t * 2f);
        float value = t < 0.5f ? 1f : 1f - (t - 0.5f) * 2f;
        return Color.HSVToColor(new float[] {hue, saturation, value});
    }

    private float stripHeight() { return getHeight() / 5f; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float strip = stripHeight();
        paint.setColor(originalColor);
        canvas.drawRect(0, 0, getWidth() / 2f, strip, paint);
        paint.setColor(currentColor);
        canvas.drawRect(getWidth() / 2f, 0, getWidth(), strip, paint);
        float cellW = getWidth() / (float) HUE_STEPS;
        float cellH = (getHeight() - strip) / (float) VALUE_STEPS;
        for (int i = 0; i < HUE_STEPS; i++) {
            for (int j = 0; j < VALUE_STEPS; j++) {
                paint.setColor(colorAt((i + 0.5f) * cellW, strip + (j + 0.5f) * cellH));
                canvas.drawRect(i * cellW, strip + j * cellH, (i + 1) * cellW, strip + (j + 1) * cellH, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getY() < stripHeight()) {
            if (event.getAction() == MotionEvent.ACTION_UP && event.getX() < getWidth() / 2f) {
                setCurrentColor(originalColor);  // tapping the original colour takes it back
            }
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                setCurrentColor(colorAt(event.getX(), event.getY()));
                if (event.getAction() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}

/*
 * Builds an outline provider that clips a view to a rounded shape as wide as the view is tall,
 * centered horizontally and inset by an optional padding dimension.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public class DialerButtonCustomizer {
    private static final String TAG = "DialerButtonCustomizer";

    public static ViewOutlineProvider createOutlineProvider(final Context context, final int paddingDimension) {
        return new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // A value of -1 means no padding, and the dimension is read again on every outline
                // request. For example, 8px of padding on a 100x60 view gives left 28, top 8,
                // right 72, bottom 52 and radius 22.
                int paddingPx = paddingDimension == -1 ? 0 : context.getResources().getDimensionPixelSize(paddingDimension);
    
                // rounded rectangle centered horizontally, as wide as the view is tall
                int height = view.getHeight();
                float halfWidth = view.getWidth() / 2.0f;
                int left = Math.round(halfWidth) - Math.round(height / 2.0f) + paddingPx;
                int top = paddingPx;
                int right = Math.round(halfWidth) + Math.round(height / 2.0f) - paddingPx;
                int bottom = height - paddingPx;
                float radius = Math.round(view.getHeight() / 2.0f) - paddingPx;
    
                outline.setRoundRect(left, top, right, bottom, radius);
                // Clipping is enabled from inside getOutline, so it applies once the outline is
                // first requested.
                view.setClipToOutline(true);
            }
        };
    }
}

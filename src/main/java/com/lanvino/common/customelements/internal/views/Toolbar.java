package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's toolbar: an AppCompat toolbar (title, subtitle, menu, navigation icon) that the
 * branding recognises and colours (see {@code @ColorToolbar}).
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

package com.lanvino.common.customelements.internal.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * A key of the dial pad: its texts (the digit and its letters) stacked and centred. The branding
 * colours it (see {@code @ColorDialerButton}).
 */
public class DialerButton extends LinearLayout {

    public DialerButton(Context context) {
        this(context, null);
    }

    public DialerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }
}

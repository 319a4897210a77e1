package com.lanvino.common.customelements.internal.views.tabs;

import android.graphics.drawable.Drawable;

/**
 * What a badge shows on a tab or a toolbar item: a text (e.g. a count) and/or an icon. Either may
 * be null.
 */
public class BadgeInfo {
    public final String text;
    public final Drawable icon;

    public BadgeInfo(String text, Drawable icon) {
        this.text = text;
        this.icon = icon;
    }
}

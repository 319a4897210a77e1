package com.lanvino.common.customelements.internal.views.tabs;

import android.graphics.drawable.Drawable;

/**
 * One tab of a {@link TabsLayout}: its title, icon and badge, and the object it stands for (the
 * external object, e.g. the screen set of the tab), by which the layout finds it.
 */
public class SimpleTab {
    public final CharSequence title;
    public final Drawable icon;
    /** The badge shown on the tab when it is added; null for none. */
    public BadgeInfo badge;
    private final Object mExternalObj;

    public SimpleTab(Object externalObj, CharSequence title, Drawable icon) {
        mExternalObj = externalObj;
        this.title = title;
        this.icon = icon;
    }

    public Object getExternalObj() {
        return mExternalObj;
    }
}

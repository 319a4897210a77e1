package com.lanvino.common.controller.settings.branding;

import android.view.View;

/**
 * Visibility of a GUI element: shown and editable, shown read-only, or hidden.
 */
public enum EGuiVisibility
{
    Enabled(false, false),
    ReadOnly(false, true),
    Hidden(true, false);

    private final boolean mHidden;
    private final boolean mReadonly;

    EGuiVisibility(boolean hidden, boolean readonly)
    {
        mHidden = hidden;
        mReadonly = readonly;
    }

    public boolean getHidden()
    {
        return mHidden;
    }

    public boolean getReadonly()
    {
        return mReadonly;
    }

    /** Hidden wins over read-only. */
    public static EGuiVisibility get(boolean hidden, boolean readonly)
    {
        if (hidden)
            return Hidden;
        return readonly ? ReadOnly : Enabled;
    }

    /**
     * Hidden makes the view GONE; otherwise it is shown, and enabled unless read-only. A null
     * visibility counts as Enabled.
     */
    public static void assignVisibility(View view, EGuiVisibility visibility)
    {
        if (visibility == null)
            visibility = Enabled;
        if (visibility.getHidden())
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setVisibility(View.VISIBLE);
            view.setEnabled(!visibility.getReadonly());
        }
    }
}

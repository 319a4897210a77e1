package com.lanvino.common.customelements.internal.views.tabs;

/**
 * Hears the clicks on the tabs of a {@link TabsLayout}.
 */
public interface OnTabClickedListener {
    void onTabClicked(TabsLayout layout, int index);
}

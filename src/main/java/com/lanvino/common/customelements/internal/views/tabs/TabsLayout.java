package com.lanvino.common.customelements.internal.views.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.uiframework.coloring.Coloring;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs of equal width, each with an icon, a title and a badge. A click on a tab selects it
 * and is reported to the {@link OnTabClickedListener}. A bar under the tabs marks the selected tab
 * and follows a pager that is being swiped ({@link #onPagerMoved}).
 */
public class TabsLayout extends LinearLayout {

    private final List<SimpleTab> mTabs = new ArrayList<>();
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private OnTabClickedListener mListener;
    private int mSelected = -1;
    /** Where the indicator stands, in tabs: the selected tab, or between two while swiping. */
    private float mIndicatorPosition;
    /** The tabs' title and icon colours (selected or not); null leaves them as they are. */
    private ColorStateList mTabColors;
    private int mPressedColor;

    public TabsLayout(Context context) {
        this(context, null);
    }

    public TabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    }

    public void setOnTabClickListener(OnTabClickedListener listener) {
        mListener = listener;
    }

    //region tabs

    public List<SimpleTab> getTabs() {
        return new ArrayList<>(mTabs);
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public void addAll(List<SimpleTab> tabs) {
        for (SimpleTab tab : tabs) {
            addTab(tab);
        }
    }

    public void addTab(SimpleTab tab) {
        addTab(tab, mTabs.size());
    }

    public void addTab(SimpleTab tab, int index) {
        mTabs.add(index, tab);
        addView(createTabView(tab), index, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (mSelected >= index) {
            setSelectedTab(mSelected + 1);
        }
        if (mSelected < 0) {
            setSelectedTab(0);
        }
    }

    /**
     * Removes the tab that stands for this object; a selected tab hands its selection to the tab
     * before it.
     */
    public void removeTab(Object externalObj) {
        int index = indexOf(externalObj);
        if (index < 0) {
            return;
        }
        mTabs.remove(index);
        removeViewAt(index);
        if (mSelected >= index) {
            setSelectedTab(mTabs.isEmpty() ? -1 : Math.max(mSelected - 1, 0));
        }
    }

    public void removeAll() {
        mTabs.clear();
        removeAllViews();
        mSelected = -1;
    }

    public boolean hasTab(Object externalObj) {
        return indexOf(externalObj) >= 0;
    }

    /**
     * The index of the tab that stands for this object, or -1.
     */
    public int indexOf(Object externalObj) {
        for (int i = 0; i < mTabs.size(); i++) {
            Object obj = mTabs.get(i).getExternalObj();
            if (obj == null ? externalObj == null : obj.equals(externalObj)) {
                return i;
            }
        }
        return -1;
    }

    //endregion

    //region selection

    public SimpleTab getSelectedTab() {
        return mSelected >= 0 && mSelected < mTabs.size() ? mTabs.get(mSelected) : null;
    }

    public void setSelectedTab(int index) {
        mSelected = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        mIndicatorPosition = Math.max(index, 0);
        invalidate();
    }

    /**
     * Moves the indicator with a pager being swiped: position is the page on the left, and offset
     * the part (0..1) of the next page that is in sight.
     */
    public void onPagerMoved(int position, float positionOffset, int positionOffsetPixels) {
        mIndicatorPosition = position + positionOffset;
        invalidate();
    }

    //endregion

    //region badges

    /**
     * Shows the badge on the tab that stands for this object; null hides its badge.
     */
    public void setTabBadge(Object externalObj, BadgeInfo badge) {
        int index = indexOf(externalObj);
        if (index < 0) {
            return;
        }
        mTabs.get(index).badge = badge;
        showBadge((TabView) getChildAt(index), badge);
    }

    private void showBadge(TabView view, BadgeInfo badge) {
        boolean hasText = badge != null && badge.text != null && !badge.text.trim().isEmpty();
        boolean hasIcon = badge != null && badge.icon != null;
        view.badge.setText(hasText ? badge.text.trim() : "");
        view.badge.setCompoundDrawablesWithIntrinsicBounds(hasIcon ? badge.icon : null, null, null, null);
        view.badge.setVisibility(hasText || hasIcon ? VISIBLE : INVISIBLE);
    }

    //endregion

    //region views

    /**
     * Gives every tab the same share of the width.
     */
    public void fixTabsSize() {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            lp.width = 0;
            lp.weight = 1f;
            getChildAt(i).setLayoutParams(lp);
        }
    }

    /**
     * Colours the tabs' titles and icons (selected or not) and a pressed tab; tabs added later
     * get the same colours.
     */
    public void setTabColors(ColorStateList colors, int pressedColor) {
        mTabColors = colors;
        mPressedColor = pressedColor;
        for (int i = 0; i < getChildCount(); i++) {
            colorTab((TabView) getChildAt(i));
        }
    }

    private void colorTab(TabView view) {
        if (mTabColors != null) {
            view.setBackground(Coloring.createBackgroundDrawable(Color.TRANSPARENT, mPressedColor));
            view.title.setTextColor(mTabColors);
            view.icon.setImageTintList(mTabColors);
        }
    }

    private TabView createTabView(SimpleTab tab) {
        TabView view = new TabView(getContext());
        colorTab(view);
        view.icon.setImageDrawable(tab.icon);
        view.icon.setVisibility(tab.icon != null ? VISIBLE : GONE);
        view.title.setText(tab.title);
        showBadge(view, tab.badge);
        view.setOnClickListener(v -> {
            int index = indexOfChild(v);
            setSelectedTab(index);
            if (mListener != null) {
                mListener.onTabClicked(this, index);
            }
        });
        return view;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mTabs.isEmpty() || mSelected < 0) {
            return;
        }
        float tabWidth = (float) getWidth() / mTabs.size();
        TabView selected = (TabView) getChildAt(mSelected);
        mIndicatorPaint.setColor(selected != null ? selected.title.getCurrentTextColor() : Color.WHITE);
        float left = mIndicatorPosition * tabWidth;
        canvas.drawRect(left, getHeight() - mIndicatorHeight, left + tabWidth, getHeight(), mIndicatorPaint);
    }

    /**
     * A tab: the badge above the end of the title (its room kept while hidden, so that it never
     * covers the title), over the icon and the title, all in the middle of the tab.
     */
    private static class TabView extends FrameLayout {
        final ImageView icon;
        final TextView title;
        final TextView badge;

        TabView(Context context) {
            super(context);
            setClickable(true);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(VERTICAL);
            content.setGravity(Gravity.CENTER);
            // room around the title, and below it for the selected tab's bar
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            content.setPadding(0, padding, 0, 2 * padding);
            icon = new ImageView(context);
            title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            content.addView(icon);
            content.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            badge = new TextView(context);
            badge.setBackgroundColor(Color.RED);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(10);
            badge.setVisibility(INVISIBLE);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            badgeParams.gravity = Gravity.END;
            content.addView(badge, 0, badgeParams);
        }
    }

    //endregion
}

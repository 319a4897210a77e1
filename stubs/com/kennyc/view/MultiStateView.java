// Stand-in for the MultiStateView widget (com.kennyc.view.MultiStateView): a FrameLayout that
// shows one of its state views (content, error, empty, loading) at a time. The children from the
// layout are the content; other state views come from setViewForState. The empty state has a
// plain TextView until one is set.
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MultiStateView extends FrameLayout {
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    private final SparseArray<View> stateViews = new SparseArray<>();
    private int viewState = VIEW_STATE_CONTENT;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextView empty = new TextView(context);
        setViewForState(empty, VIEW_STATE_EMPTY);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showState();
    }

    /** The view of the state; for the content state, the first child not set for another state. */
    public View getView(int state) {
        if (state != VIEW_STATE_CONTENT) return stateViews.get(state);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (stateViews.indexOfValue(child) < 0) return child;
        }
        return null;
    }

    public void setViewForState(int layoutRes, int state) {
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        setViewForState(view, state);
    }

    public void setViewForState(View view, int state) {
        View old = stateViews.get(state);
        if (old != null) removeView(old);
        stateViews.put(state, view);
        addView(view);
        showState();
    }

    public int getViewState() { return viewState; }

    public void setViewState(int state) {
        viewState = state;
        showState();
    }

    private void showState() {
        View shown = getView(viewState);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isContent = stateViews.indexOfValue(child) < 0;
            boolean visible = child == shown || (viewState == VIEW_STATE_CONTENT && isContent);
            child.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}

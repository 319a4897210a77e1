package com.lanvino.common.uireusable;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * A frame (e.g. a video preview) that is either maximized, filling its parent, or minimized, at
 * the size it was laid out with, where it can be dragged around inside its parent. Its position is
 * its top-left corner in the parent; the next position is where it goes when it is minimized
 * again. Every change of position or state is published as an {@link OnPositionChangedEvent}.
 */
public class DragDropFrameLayout extends FrameLayout {

    /** A change of the frame's position or state. */
    public static class OnPositionChangedEvent {
        private final View mOrigin;
        private final boolean mMaximized;
        private final PointF mCurrentPosition;
        private final PointF mNextPosition;

        public OnPositionChangedEvent(View origin, boolean maximized, PointF currentPosition, PointF nextPosition) {
            mOrigin = origin;
            mMaximized = maximized;
            mCurrentPosition = currentPosition;
            mNextPosition = nextPosition;
        }

        public View getOrigin() {
            return mOrigin;
        }

        public boolean isMaximized() {
            return mMaximized;
        }

        public PointF getCurrentPosition() {
            return mCurrentPosition;
        }

        public PointF getNextPosition() {
            return mNextPosition;
        }
    }

    private final PublishSubject<OnPositionChangedEvent> mPositionSubject = PublishSubject.create();
    private final int mTouchSlop;

    private boolean mMaximized;
    private final Point mMinimizedSize = new Point();
    private PointF mNextPosition = new PointF();

    private float mDownRawX;
    private float mDownRawY;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public DragDropFrameLayout(Context context) {
        this(context, null);
    }

    public DragDropFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Observable<OnPositionChangedEvent> getPositionObservable() {
        return mPositionSubject;
    }

    public boolean isMaximized() {
        return mMaximized;
    }

    /** The size of the minimized frame; 0 by 0 until it has been laid out minimized. */
    public Point getMinimizedSize() {
        return new Point(mMinimizedSize);
    }

    public PointF getPosition() {
        return new PointF(getX(), getY());
    }

    public void setPosition(PointF position) {
        setX(position.x);
        setY(position.y);
    }

    public void setNextPosition(@Nullable PointF nextPosition) {
        mNextPosition = nextPosition == null ? new PointF() : new PointF(nextPosition.x, nextPosition.y);
    }

    /** Fills the parent; the position it had is kept as the next position. */
    public void maximize() {
        if (mMaximized) {
            return;
        }
        mNextPosition = getPosition();
        mMaximized = true;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        setPosition(new PointF());
        publish();
    }

    /** Back to the minimized size, at the next position. */
    public void minimize() {
        if (!mMaximized) {
            return;
        }
        mMaximized = false;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = mMinimizedSize.x;
            params.height = mMinimizedSize.y;
            setLayoutParams(params);
        }
        setPosition(mNextPosition);
        publish();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!mMaximized) {
            mMinimizedSize.set(w, h);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A drag of the minimized frame is taken from its children.
        if (!mMaximized && ev.getActionMasked() == MotionEvent.ACTION_MOVE && isDrag(ev)) {
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mMaximized && (mDragging || isDrag(event))) {
                    mDragging = true;
                    moveTo(mDownX + event.getRawX() - mDownRawX, mDownY + event.getRawY() - mDownRawY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    performClick();
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void startTouch(MotionEvent event) {
        mDownRawX = event.getRawX();
        mDownRawY = event.getRawY();
        mDownX = getX();
        mDownY = getY();
        mDragging = false;
    }

    private boolean isDrag(MotionEvent event) {
        return Math.abs(event.getRawX() - mDownRawX) > mTouchSlop || Math.abs(event.getRawY() - mDownRawY) > mTouchSlop;
    }

    /** Moves the frame, kept inside its parent. */
    private void moveTo(float x, float y) {
        View parent = (View) getParent();
        if (parent != null) {
            x = Math.max(0, Math.min(x, parent.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - getHeight()));
        }
        setX(x);
        setY(y);
        mNextPosition = getPosition();
        publish();
    }

    private void publish() {
        mPositionSubject.onNext(new OnPositionChangedEvent(this, mMaximized, getPosition(), new PointF(mNextPosition.x, mNextPosition.y)));
    }
}

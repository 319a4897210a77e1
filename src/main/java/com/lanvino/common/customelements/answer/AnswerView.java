package com.lanvino.common.customelements.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvino.common.R;

/**
 * The incoming-call panel: a handle in the middle that is dragged to the left option (decline),
 * the right option (answer) or the top option (decline with a message). An option can also be
 * clicked. The listener hears every state of the gesture and then the chosen action.
 */
public class AnswerView extends FrameLayout {

    /** Nothing is touched. */
    public static final int STATE_IDLE = 0;
    /** The handle is held. */
    public static final int STATE_TOUCHED = 1;
    /** The handle is dragged towards the left (decline) option. */
    public static final int STATE_MOVING_LEFT = 2;
    /** The handle is dragged towards the right (answer) option. */
    public static final int STATE_MOVING_RIGHT = 3;
    /** The handle is dragged towards the top (message) option. */
    public static final int STATE_MOVING_TOP = 4;
    /** The handle was let go before it reached an option. */
    public static final int STATE_RELEASED = 5;
    /** The left option was chosen: decline. */
    public static final int ACTION_LEFT = 6;
    /** The right option was chosen: answer. */
    public static final int ACTION_RIGHT = 7;
    /** The top option was chosen: decline with a message. */
    public static final int ACTION_TOP = 8;

    public interface OnAnswerViewStateChangedListener {
        void onAnswerViewStateChanged(AnswerView view, int action);
    }

    private final TextView mHandle;
    private final TextView mLeftOption;
    private final TextView mRightOption;
    private final TextView mTopOption;

    private OnAnswerViewStateChangedListener mListener;
    private int mState = STATE_IDLE;
    private float mDownX;
    private float mDownY;

    public AnswerView(Context context) {
        this(context, null);
    }

    public AnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLeftOption = addOption(R.string.tDecline, Gravity.START | Gravity.CENTER_VERTICAL, ACTION_LEFT);
        mRightOption = addOption(R.string.tAnswer, Gravity.END | Gravity.CENTER_VERTICAL, ACTION_RIGHT);
        mTopOption = addOption(R.string.tQuickResponses, Gravity.TOP | Gravity.CENTER_HORIZONTAL, ACTION_TOP);

        mHandle = new TextView(context);
        mHandle.setText("\u260E");
        mHandle.setGravity(Gravity.CENTER);
        addView(mHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private TextView addOption(int textRes, int gravity, final int action) {
        TextView option = new TextView(getContext());
        option.setText(textRes);
        option.setGravity(Gravity.CENTER);
        option.setOnClickListener(v -> choose(action));
        addView(option, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return option;
    }

    public void setOnStateChangedListener(OnAnswerViewStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * A disabled top option stays in sight but cannot be chosen.
     */
    public void setTopOptionEnabled(boolean enabled) {
        mTopOption.setEnabled(enabled);
        mTopOption.setAlpha(enabled ? 1f : 0.4f);
    }

    public void setTopOptionVisible(boolean visible) {
        mTopOption.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRightOptionVisible(boolean visible) {
        mRightOption.setVisibility(visible ? VISIBLE : GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnHandle(event)) {
                    return false;
                }
                mDownX = event.getX();
                mDownY = event.getY();
                setState(STATE_TOUCHED);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                mHandle.setTranslationX(dx);
                mHandle.setTranslationY(Math.min(dy, 0));
                int moving = Math.abs(dx) >= -dy ? (dx < 0 ? STATE_MOVING_LEFT : STATE_MOVING_RIGHT) : STATE_MOVING_TOP;
                if (moving != mState) {
                    setState(moving);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                int action = reachedOption(event.getX() - mDownX, event.getY() - mDownY);
                resetHandle();
                if (action != STATE_IDLE) {
                    choose(action);
                } else {
                    setState(STATE_RELEASED);
                    setState(STATE_IDLE);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                resetHandle();
                setState(STATE_IDLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private boolean isOnHandle(MotionEvent event) {
        return event.getX() >= mHandle.getLeft() && event.getX() <= mHandle.getRight()
                && event.getY() >= mHandle.getTop() && event.getY() <= mHandle.getBottom();
    }

    /**
     * The option that a drag by (dx, dy) has reached: a third of the view's width to a side, or a
     * third of its height upwards. {@link #STATE_IDLE} when none is reached.
     */
    private int reachedOption(float dx, float dy) {
        if (Math.abs(dx) >= -dy) {
            if (dx <= -getWidth() / 3f) {
                return ACTION_LEFT;
            }
            if (dx >= getWidth() / 3f) {
                return ACTION_RIGHT;
            }
        } else if (-dy >= getHeight() / 3f) {
            return ACTION_TOP;
        }
        return STATE_IDLE;
    }

    private void resetHandle() {
        mHandle.setTranslationX(0);
        mHandle.setTranslationY(0);
    }

    /**
     * Reports the action if its option can be chosen (shown and enabled), then goes back to idle.
     */
    private void choose(int action) {
        View option = action == ACTION_LEFT ? mLeftOption : action == ACTION_RIGHT ? mRightOption : mTopOption;
        if (option.getVisibility() != VISIBLE || !option.isEnabled()) {
            setState(STATE_IDLE);
            return;
        }
        setState(action);
        mState = STATE_IDLE;
    }

    private void setState(int state) {
        mState = state;
        if (mListener != null) {
            mListener.onAnswerViewStateChanged(this, state);
        }
    }
}

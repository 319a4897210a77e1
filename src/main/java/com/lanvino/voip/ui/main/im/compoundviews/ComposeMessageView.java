package com.lanvino.voip.ui.main.im.compoundviews;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.voip.R;

/**
 * The message input of the conversation screen: the action buttons (attach a file, quick
 * responses), the compose field, an optional SMS character counter and the send button. An
 * action button asks the {@link ActionsController} for the view of that action and shows it in a
 * panel below the input row; the panel closes again with {@link #collapse()} or back.
 */
public class ComposeMessageView extends LinearLayout {

    /**
     * Decides which actions are shown and builds the view of a clicked action.
     */
    public interface ActionsController {
        /** Whether the action is shown; null for an action the controller does not know. */
        @Nullable
        Boolean onActionVisibilityCheck(int actionId);

        /** The view to show in the panel for the clicked action, or null to show nothing. */
        @Nullable
        View onActionClicked(int actionId);

        /** Called after an action's view was put into the panel. */
        void onActionShown();
    }

    private static final String KEY_EXPANDED_ACTION = "EXPANDED_ACTION";
    private static final int[] ACTION_IDS = {R.id.add_file, R.id.send_quick_response};

    private final MultiAutoCompleteTextView mCompose;
    private final ImageView mSendButton;
    private final TextView mSmsCounter;
    private final FrameLayout mActionPanel;
    private final ImageView[] mActionButtons = new ImageView[ACTION_IDS.length];

    @Nullable
    private ActionsController mActionsController;
    @Nullable
    private TextWatcher mTextWatcher;
    private boolean mUseSmsCharacterCounter;
    /** The id of the action whose panel is open, 0 when the panel is closed. */
    private int mExpandedActionId;

    private final TextWatcher mCounterWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSmsCounter();
        }
    };

    public ComposeMessageView(Context context) {
        this(context, null);
    }

    public ComposeMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);

        int[] icons = {android.R.drawable.ic_input_add, android.R.drawable.ic_menu_more};
        for (int i = 0; i < ACTION_IDS.length; i++) {
            final int actionId = ACTION_IDS[i];
            ImageView button = new ImageView(context);
            button.setId(actionId);
            button.setImageResource(icons[i]);
            button.setOnClickListener(v -> onActionButtonClicked(actionId));
            mActionButtons[i] = button;
            inputRow.addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        mCompose = new MultiAutoCompleteTextView(context);
        mCompose.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mCompose.addTextChangedListener(mCounterWatcher);
        inputRow.addView(mCompose, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mSmsCounter = new TextView(context);
        mSmsCounter.setVisibility(GONE);
        inputRow.addView(mSmsCounter, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mSendButton = new ImageView(context);
        mSendButton.setId(R.id.send_message);
        mSendButton.setImageResource(android.R.drawable.ic_menu_send);
        inputRow.addView(mSendButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(inputRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mActionPanel = new FrameLayout(context);
        mActionPanel.setVisibility(GONE);
        addView(mActionPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @NonNull
    public MultiAutoCompleteTextView getCompose() {
        return mCompose;
    }

    /** The listener of the send button. */
    public void setClickListener(@Nullable View.OnClickListener listener) {
        mSendButton.setOnClickListener(listener);
    }

    public void setActionCtrl(@Nullable ActionsController controller) {
        mActionsController = controller;
        invalidateActions();
    }

    /** Replaces the watcher of the compose field; null removes it. */
    public void setTextWatcher(@Nullable TextWatcher watcher) {
        if (mTextWatcher != null) {
            mCompose.removeTextChangedListener(mTextWatcher);
        }
        mTextWatcher = watcher;
        if (watcher != null) {
            mCompose.addTextChangedListener(watcher);
        }
    }

    public void setUseSMSCharacterCounter(boolean use) {
        mUseSmsCharacterCounter = use;
        updateSmsCounter();
    }

    /**
     * Enables or disables typing and sending; the hint tells what can be typed, or why not.
     */
    public void setInputEnabled(boolean enabled, @Nullable String hint) {
        mCompose.setEnabled(enabled);
        mCompose.setHint(hint);
        mSendButton.setEnabled(enabled);
        if (!enabled) {
            collapse();
        }
    }

    /**
     * Asks the controller again which actions are shown. An open panel of an action that is no
     * longer shown is closed.
     */
    public void invalidateActions() {
        for (int i = 0; i < ACTION_IDS.length; i++) {
            Boolean visible = mActionsController == null ? null : mActionsController.onActionVisibilityCheck(ACTION_IDS[i]);
            boolean isVisible = visible != null && visible;
            mActionButtons[i].setVisibility(isVisible ? VISIBLE : GONE);
            if (!isVisible && mExpandedActionId == ACTION_IDS[i]) {
                collapse();
            }
        }
    }

    /** Closes the action panel. */
    public void collapse() {
        mExpandedActionId = 0;
        mActionPanel.removeAllViews();
        mActionPanel.setVisibility(GONE);
    }

    /**
     * @return true when back closed the action panel, false when there was nothing to close.
     */
    public boolean onBackPressed() {
        if (mExpandedActionId != 0) {
            collapse();
            return true;
        }
        return false;
    }

    /**
     * Once the keyboard is gone, the panel of the open action is shown.
     */
    public void onSoftKeyboardClosed() {
        if (mExpandedActionId != 0) {
            mActionPanel.setVisibility(VISIBLE);
        }
    }

    @NonNull
    public Parcelable saveInstanceState() {
        Bundle state = new Bundle();
        state.putInt(KEY_EXPANDED_ACTION, mExpandedActionId);
        return state;
    }

    public void restoreInstanceState(@NonNull Parcelable state) {
        if (!(state instanceof Bundle)) {
            return;
        }
        int actionId = ((Bundle) state).getInt(KEY_EXPANDED_ACTION, 0);
        if (actionId != 0) {
            expand(actionId);
        } else {
            collapse();
        }
    }

    /** A second click on the open action closes its panel. */
    private void onActionButtonClicked(int actionId) {
        if (mExpandedActionId == actionId) {
            collapse();
        } else {
            expand(actionId);
        }
    }

    private void expand(int actionId) {
        if (mActionsController == null) {
            return;
        }
        View view = mActionsController.onActionClicked(actionId);
        mActionPanel.removeAllViews();
        if (view == null) {
            collapse();
            return;
        }
        mExpandedActionId = actionId;
        mActionPanel.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mActionPanel.setVisibility(VISIBLE);
        mActionsController.onActionShown();
    }

    /** Shows the characters left in the current SMS part and the number of parts. */
    private void updateSmsCounter() {
        if (!mUseSmsCharacterCounter) {
            mSmsCounter.setVisibility(GONE);
            return;
        }
        int[] length = SmsMessage.calculateLength(mCompose.getText(), false);
        mSmsCounter.setText(length[2] + "/" + length[0]);
        mSmsCounter.setVisibility(VISIBLE);
    }
}

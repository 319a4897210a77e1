/*
 * Lets the user type a PIN of 3 to 10 digits on an on-screen keypad, in one of two modes. In
 * settings mode the check button only closes the dialog, and onDestroy publishes the typed PIN as
 * the screen's result. In join mode the PIN goes through PinEntryPresenter, and its events drive
 * the UI: success shows the conference title, a wrong PIN clears the box, and a lock or a kick
 * closes the dialog. Mode, text, selection and the pending flag round-trip through a bundle.
 * Leaving join mode while a reply is pending, or with no PIN submitted and no saved state, makes
 * the presenter leave the conference.
 */
package com.lanvino.voip.ui.call.vccs;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.ColorTextContrastedStateList;
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

@Layout(R.layout.pin_entry_screen)
public class PinEntryScreen extends AbstractScreen<PinEntryPresenter>
{
	/**
	 * The code only tests for the settings value, so any other mode value behaves as join mode.
	 */
	public static final int CONFERENCE_SETTINGS_PIN_ENTRY_MODE = 1;
	public static final int JOIN_CONFERENCE_PIN_ENTRY_MODE     = 2;
	public static final String PIN_ENTRY_MODE = "pin_entry_mode";
	public static final String EDIT_BOX_PIN_RESULT = "edit_box_pin_result";
	/**
	 * Set to true in the published result when join mode ends with no PIN submitted.
	 */
	public static final String COLLAB_PIN_ENTRY_NO_RESULT = "PIN_ENTRY_RESULT";
	public static final String EDIT_BOX_PIN_TEXT = "edit_box_pin_text";
	public static final String PIN_REQUEST_SENT = "pin_request_sent";
	public static final String PIN_ENTERED = "pin_entered";

	private static final String EDIT_BOX_PIN_END_KEY = "edit_box_pin_end_key";
	private static final String EDIT_BOX_PIN_START_KEY = "edit_box_pin_start_key";
	/**
	 * Inclusive length bounds for enabling the check button: 3 or 10 digits enable it, while 2 or
	 * 11 do not.
	 */
	private static final int PIN_LENGTH_MIN = 3;
	private static final int PIN_LENGTH_MAX = 10;
	/**
	 * Check-button alpha: faded while disabled or while a reply is pending, full when usable.
	 */
	private static final float ALPHA_SEMI = 0.3f;
	private static final float ALPHA_FULL = 1f;

	private Disposable mTypingDisposable;
	private int mPinEntryMode = CONFERENCE_SETTINGS_PIN_ENTRY_MODE;
	/**
	 * Set when check is tapped and cleared by a wrong-PIN event; onDestroy uses it to decide what
	 * result to publish.
	 */
	private boolean mPinEntered;

	@ColorText(ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_edit)
	public EditText mEditBox;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@InjectView(R.id.pin_button_check)
	public ViewGroup mBtnCheck;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@InjectView(R.id.pin_button_backspace)
	public ViewGroup mBtnBackspace;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_0)
	public TextView mBtn0;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_1)
	public TextView mBtn1;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_2)
	public TextView mBtn2;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_3)
	public TextView mBtn3;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_4)
	public TextView mBtn4;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_5)
	public TextView mBtn5;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_6)
	public TextView mBtn6;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_7)
	public TextView mBtn7;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_8)
	public TextView mBtn8;

	@Clickable
	@RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
	@ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorBrandDefault, normalColor = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_9)
	public TextView mBtn9;

	@ColorText(ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_grid_text)
	public TextView mGridLabelText;

	@Override
	public void onPresenterEvent(PresenterEvent event)
	{
		if(event.getType() instanceof PinEntryPresenter.Events)
		{
			// Event data is converted to text for every event, but only PIN_OK uses it, to show
			// the conference title.
			String confTitle = String.valueOf(event.getData());
			switch((PinEntryPresenter.Events)event.getType())
			{
				case PIN_OK:
					mEditBox.setText(confTitle);
					// Places the cursor after the shown title.
					mEditBox.setSelection(confTitle.length(), confTitle.length());
					mEditBox.setTextColor(Color.BLACK);
					mBtnCheck.setEnabled(true);
					mBtnCheck.setAlpha(ALPHA_FULL);
					dismissScreenHolderDialog();
					break;

				case PIN_WRONG:
					mEditBox.setText("");
					// Clearing the flag stops onDestroy from treating the rejected PIN as entered.
					mPinEntered = false;
					toastLong(R.string.tCollab_WrongPinEntered_Msg);
					break;

				case CONFERENCE_LOCKED:
					toastLong(R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin);
					dismissScreenHolderDialog();
					break;

				case KICKED_FROM_CONFERENCE:
					dismissScreenHolderDialog();
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Numeric input for the box itself; the keypad buttons below feed it synthetic key events
		// instead.
		mEditBox.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// Each button's tag is an Android key code. onClick forwards any Integer tag to the edit
		// box as a key-down event, so backspace deletes through KEYCODE_DEL in the same way the
		// digits type.
		mBtn0.setTag(KeyEvent.KEYCODE_0);
		mBtn1.setTag(KeyEvent.KEYCODE_1);
		mBtn2.setTag(KeyEvent.KEYCODE_2);
		mBtn3.setTag(KeyEvent.KEYCODE_3);
		mBtn4.setTag(KeyEvent.KEYCODE_4);
		mBtn5.setTag(KeyEvent.KEYCODE_5);
		mBtn6.setTag(KeyEvent.KEYCODE_6);
		mBtn7.setTag(KeyEvent.KEYCODE_7);
		mBtn8.setTag(KeyEvent.KEYCODE_8);
		mBtn9.setTag(KeyEvent.KEYCODE_9);
		mBtnBackspace.setTag(KeyEvent.KEYCODE_DEL);

		// On every text change, the check button is re-evaluated: it is enabled only for a
		// reasonable length while no reply is pending. For example, "12345" with nothing pending
		// gives an enabled button at full alpha, while "12" gives a faded one. The subscription is
		// disposed in onDestroy.
		mTypingDisposable = RxTextView.afterTextChangeEvents(mEditBox)
				.filter(e -> e.editable() != null)
				.map(e -> e.editable().toString())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(t -> {
					boolean isReasonableLength = t.length() >= PIN_LENGTH_MIN && t.length() <= PIN_LENGTH_MAX;
					boolean isEnabled = isReasonableLength && !getPresenter().isWaitingForPinResult();
					mBtnCheck.setEnabled(isEnabled);
					mBtnCheck.setAlpha(isEnabled ? ALPHA_FULL : ALPHA_SEMI);
					mEditBox.setTextColor(Color.BLACK);
				});

		// Applies the creation bundle; onRestoreState later runs the same method, which clears the
		// box first so the text is not stacked.
		consumeBundle(savedInstanceState);
	}

	@Override
	public void onStart(Bundle savedInstanceState)
	{
		super.onStart(savedInstanceState);
		getPresenter().subscribe(this);
	}

	@Override
	public void onStop(boolean isFinishing)
	{
		super.onStop(isFinishing);
		getPresenter().unsubscribe();
	}

	@Override
	public void onDestroy(boolean isFinishing)
	{
		// Disposes the text-change subscription before the result is built and the screen is torn
		// down.
		dispose(mTypingDisposable);
		Bundle result = new Bundle();

		// Settings mode publishes the typed text with PIN_ENTERED=true only if check was tapped;
		// otherwise it publishes just PIN_ENTERED=false.
		if(mPinEntryMode == CONFERENCE_SETTINGS_PIN_ENTRY_MODE)
		{
			if(mPinEntered)
			{
				result.putString(EDIT_BOX_PIN_RESULT, mEditBox.getText().toString());
				result.putBoolean(PIN_ENTERED, mPinEntered);
			}
			else
			{
				result.putBoolean(PIN_ENTERED, false);
			}
		}
		else // If mPinEntryMode == JOIN_CONFERENCE_PIN_ENTRY_MODE
		{
			// A reply still pending at this point means the PIN was never confirmed, so the
			// conference is left.
			if(getPresenter().isWaitingForPinResult())
			{
				getPresenter().giveUp();
			}

			// When there is no saved state and no PIN was submitted, the conference is left and
			// the no-result flag is set.
			if(!hasSavedState() && !mPinEntered)
			{
				getPresenter().giveUp();
				result.putBoolean(COLLAB_PIN_ENTRY_NO_RESULT, true);
			}
		}

		// In join mode, a submitted PIN leaves this bundle empty.
		publishResult(result);

		super.onDestroy(isFinishing);
		destroyPresenter();
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		// Digit and backspace buttons carry Integer tags. The check button gets no tag here, so it
		// falls through to the id test.
		if(v.getTag() instanceof Integer)
		{
			int keyEvent = (Integer)v.getTag();
			mEditBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent));
		}
		else if(v.getId() == R.id.pin_button_check)
		{
			// Settings mode records the entry and closes; the PIN itself is published in
			// onDestroy.
			if(mPinEntryMode == CONFERENCE_SETTINGS_PIN_ENTRY_MODE)
			{
				mPinEntered = true;
				dismissScreenHolderDialog();
			}
			else // If mPinEntryMode == JOIN_CONFERENCE_PIN_ENTRY_MODE
			{
				// Join mode sends the PIN and fades the button until a presenter event or the next
				// text change re-evaluates it. testPin drops the call if a reply is already
				// pending.
				getPresenter().testPin(mEditBox.getText().toString());
				mBtnCheck.setEnabled(false);
				mBtnCheck.setAlpha(ALPHA_SEMI);
				mPinEntered = true;
			}
		}
	}

	@Override
	public void onSaveState(Bundle outState)
	{
		super.onSaveState(outState);

		outState.putString(EDIT_BOX_PIN_TEXT, mEditBox.getText().toString());
		outState.putInt(EDIT_BOX_PIN_START_KEY, mEditBox.getSelectionStart());
		outState.putInt(EDIT_BOX_PIN_END_KEY, mEditBox.getSelectionEnd());
		outState.putInt(PIN_ENTRY_MODE, mPinEntryMode);
		// The pending flag lives in the presenter, so it is saved here and pushed back into the
		// presenter by consumeBundle.
		outState.putBoolean(PIN_REQUEST_SENT, getPresenter().isWaitingForPinResult());
	}

	@Override
	public void onRestoreState(Bundle inState)
	{
		super.onRestoreState(inState);
		consumeBundle(inState);
	}

	/**
	 * Applies a creation or saved bundle in this order: mode, then the pending flag with button
	 * state, then text and selection. The box is cleared first, so repeated calls do not stack
	 * text. Saved text that is only whitespace leaves the box empty.
	 */
	private void consumeBundle(Bundle bundle)
	{
		if(bundle == null)
		{
			return;
		}

		if(bundle.containsKey(PIN_ENTRY_MODE))
		{
			mPinEntryMode = bundle.getInt(PIN_ENTRY_MODE, CONFERENCE_SETTINGS_PIN_ENTRY_MODE);
		}

		if(bundle.containsKey(PIN_REQUEST_SENT))
		{
			boolean pinRequestSent = bundle.getBoolean(PIN_REQUEST_SENT);
			mBtnCheck.setEnabled(pinRequestSent);
			mBtnCheck.setAlpha(pinRequestSent ? ALPHA_SEMI : ALPHA_FULL);
			// Restores the presenter's flag, so testPin keeps blocking resends after recreation.
			getPresenter().setWaitingForPinResult(pinRequestSent);
		}

		mEditBox.setText("");
		String pinText = bundle.getString(EDIT_BOX_PIN_TEXT, "");
		if(pinText != null && !pinText.trim().isEmpty())
		{
			mEditBox.setText(pinText);
			// When positions are missing, the selection defaults to the end of the text; for
			// example, "1234" puts the cursor at 4.
			int editBoxSelectionStartPosition = bundle.getInt(EDIT_BOX_PIN_START_KEY, pinText.length());
			int editBoxSelectionEndPosition = bundle.getInt(EDIT_BOX_PIN_END_KEY, pinText.length());
			mEditBox.setSelection(editBoxSelectionStartPosition, editBoxSelectionEndPosition);
		}
	}

	@Override
	public Class<? extends PinEntryPresenter> getPresenterClass()
	{
		return PinEntryPresenter.class;
	}

	@Override
	public String getTitle()
	{
		return "NO TITLE HERE - REPORT THIS BUG";
	}
}

/*
 * Builds the account editor at run time from the fields the presenter offers, hands the edited
 * values back to it, and closes the dialog only when saving succeeds. onStart loads the presenter
 * from the arguments and fills mFields with one label and one EditText per field, remembering each
 * editor in mEditors by its setting. onClick reads those editors back into a map for the
 * presenter's save, or hands the account id to the push test screen. A failed push test can then
 * ask, through onNewMessage, for the log sending screen.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import java.util.EnumMap;
import java.util.Map;

/**
 * The account editor, shown in a dialog from the account list: a labelled text field for each of
 * the account's settings that the presenter offers (each field tagged with its setting's name),
 * Save and Cancel; an existing account's push test.
 */
@Layout(R.layout.account_details)
public class AccountDetailsScreen extends AbstractScreen<AccountDetailsPresenter> {

	@ColorText(ESetting.ColorBlack)
	@InjectView(R.id.account_details_title)
	private TextView mTitle;

	@InjectView(R.id.account_details_fields)
	private LinearLayout mFields;

	@ColorText(ESetting.ColorBrandTint)
	@RippleOnTouchBounded(ESetting.ColorSelection)
	@Clickable
	@InjectView(R.id.account_details_save)
	private TextView mSave;

	@ColorText(ESetting.ColorBrandTint)
	@RippleOnTouchBounded(ESetting.ColorSelection)
	@Clickable
	@InjectView(R.id.account_details_cancel)
	private TextView mCancel;

	@ColorText(ESetting.ColorBrandTint)
	@RippleOnTouchBounded(ESetting.ColorSelection)
	@Clickable
	@InjectView(R.id.account_details_test_push)
	private TextView mTestPush;

	/**
	 * An EnumMap, so the values for save are collected in the settings' declaration order.
	 */
	private final Map<EAccountSetting, EditText> mEditors = new EnumMap<>(EAccountSetting.class);

	/**
	 * Stays -1 in create mode, where there are no arguments or no "account" entry.
	 */
	private int mAccountId = -1;

	@Override
	public void onStart(Bundle args) {
		super.onStart(args);
		getPresenter().load(args);
		mAccountId = args != null ? args.getInt("account", -1) : -1;
		// Only an existing account can be push-tested, so the button is hidden while a new account
		// is being created.
		mTestPush.setVisibility(getPresenter().isCreateMode() ? View.GONE : View.VISIBLE);
		mTitle.setText(getPresenter().getTitle());
		// Both are cleared so that a repeated onStart rebuilds the rows rather than adding a
		// second set.
		mFields.removeAllViews();
		mEditors.clear();
		for (AccountDetailsPresenter.Field field : getPresenter().getFields()) {
			TextView label = new TextView(getActivity());
			label.setText(field.labelResId);
			EditText editor = new EditText(getActivity());
			editor.setTag(field.setting.name());
			editor.setText(field.value);
			// A read-only field is disabled, which onClick uses to leave its value out of the
			// save.
			editor.setEnabled(!field.readOnly);
			editor.setSingleLine(true);
			if (field.setting == EAccountSetting.Password) {
				// The password variation only takes effect together with the text class, and it
				// masks the typed characters.
				editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			mFields.addView(label);
			mFields.addView(editor);
			mEditors.put(field.setting, editor);
		}
		// Saving is blocked when load found no template, either for the account or for the given
		// template name.
		mSave.setEnabled(getPresenter().isLoaded());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.account_details_save) {
			Map<EAccountSetting, String> values = new EnumMap<>(EAccountSetting.class);
			for (Map.Entry<EAccountSetting, EditText> editor : mEditors.entrySet()) {
				// Disabled editors are skipped, so a read-only setting is neither checked for
				// emptiness nor written by save.
				if (editor.getValue().isEnabled()) {
					values.put(editor.getKey(), editor.getValue().getText().toString());
				}
			}
			String error = getPresenter().save(values);
			if (error != null) {
				// The dialog stays open with the entered text, so the user can correct the problem
				// the presenter reported.
				toastLong(error);
				return;
			}
			hideKeyboard();
			dismissScreenHolderDialog();
		} else if (v.getId() == R.id.account_details_cancel) {
			dismissScreenHolderDialog();
		} else if (v.getId() == R.id.account_details_test_push) {
			// The account id goes through the UI storage under the push test screen's key before
			// that screen is shown.
			BriaGraph.INSTANCE.getUiStorage().save(TestPushScreen.KEY_TEST_PUSH_DATA, mAccountId);
			showScreenForResult(EMainScreenList.TEST_PUSH);
		}
	}

	/** A failed push test's "send log" opens the log sending. */
	@Override
	public void onNewMessage(Bundle message, IScreenEnum sender) {
		super.onNewMessage(message, sender);
		// Only a message from the push test screen that asks for the log opens the log sending
		// screen.
		if (sender == EMainScreenList.TEST_PUSH && message.getBoolean("send_log")) {
			showScreenForResult(EMainScreenList.SEND_LOG);
		}
	}

	@Override
	public Class<? extends AccountDetailsPresenter> getPresenterClass() {
		return AccountDetailsPresenter.class;
	}

	@Override
	public String getTitle() {
		// A fixed title; the dialog header shows the presenter's title, which names the account or
		// template instead.
		return getString(R.string.tAccount);
	}
}

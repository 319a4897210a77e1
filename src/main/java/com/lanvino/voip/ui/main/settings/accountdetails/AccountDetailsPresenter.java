package com.lanvino.voip.ui.main.settings.accountdetails;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.EGuiElementType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The account editor: in "create" mode a new account from the chosen template (by name), in "edit"
 * mode the account with the given id. The fields are the account settings of the Accounts GUI
 * element that apply to the account type and that the template and the provisioned visibilities
 * do not hide; saving creates the account or updates it through the accounts.
 */
public class AccountDetailsPresenter extends AbstractPresenter {

	/** One editable account setting: its label, its value now, and whether it can be changed. */
	public static class Field {
		public final EAccountSetting setting;
		public final int labelResId;
		public final String value;
		public final boolean readOnly;

		Field(EAccountSetting setting, int labelResId, String value, boolean readOnly) {
			this.setting = setting;
			this.labelResId = labelResId;
			this.value = value;
			this.readOnly = readOnly;
		}
	}

	private AccountTemplate mTemplate;
	private Account mAccount;

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	/** Reads the mode, the account id or the template name that the account list passed. */
	public void load(Bundle args) {
		mAccount = null;
		mTemplate = null;
		if (args == null) {
			return;
		}
		if ("edit".equals(args.getString("mode"))) {
			mAccount = getAccounts().getAccount(args.getInt("account", -1));
			if (mAccount != null) {
				mTemplate = findTemplate(mAccount.getData());
			}
		} else {
			mTemplate = findTemplate(args.getString("template"));
		}
	}

	public boolean isCreateMode() {
		return mAccount == null;
	}

	/** Whether there is an account or a template to edit. */
	public boolean isLoaded() {
		return mTemplate != null;
	}

	public String getTitle() {
		if (!isCreateMode()) {
			return TextUtils.isEmpty(mAccount.getNickname()) ? mAccount.getIdentifier() : mAccount.getNickname();
		}
		return mTemplate == null ? getString(R.string.tAccount) : mTemplate.getName();
	}

	public List<Field> getFields() {
		List<Field> fields = new ArrayList<>();
		if (mTemplate == null) {
			return fields;
		}
		EAccountType type = mTemplate.getAccountType();
		for (EGuiElement element : EGuiElement.values()) {
			if (element.getParent() != EGuiElement.Accounts || element.getType() != EGuiElementType.AccountSetting) {
				continue;
			}
			EAccountSetting setting = (EAccountSetting) element.getSetting();
			EGuiVisibility visibility = getVisibility(element);
			if (!setting.getAccountTypes().contains(type) || visibility.getHidden()) {
				continue;
			}
			String value = isCreateMode() ? mTemplate.getStr(setting) : mAccount.getStr(setting);
			fields.add(new Field(setting, labelOf(element), value, visibility.getReadonly()));
		}
		return fields;
	}

	/**
	 * Creates or updates the account with the entered values.
	 *
	 * @return null once saved, else what is wrong
	 */
	public String save(Map<EAccountSetting, String> values) {
		for (EAccountSetting required : new EAccountSetting[]{EAccountSetting.UserName, EAccountSetting.Domain}) {
			String value = values.get(required);
			if (value != null && value.trim().isEmpty()) {
				return getString(R.string.tAccountDetailsFieldEmpty);
			}
		}
		if (isCreateMode()) {
			AccountTemplate template = new AccountTemplate(mTemplate.getId(), mTemplate);
			for (Map.Entry<EAccountSetting, String> value : values.entrySet()) {
				template.set(value.getKey(), value.getValue().trim());
			}
			return getAccounts().createAccount(template) == null ? getString(R.string.tAccountDetailsNoFreeSlot) : null;
		}
		AccountData.Transaction transaction = mAccount.getData().getTransaction();
		for (Map.Entry<EAccountSetting, String> value : values.entrySet()) {
			if (!value.getValue().trim().equals(mAccount.getStr(value.getKey()))) {
				transaction.set(value.getKey(), value.getValue().trim());
			}
		}
		if (!transaction.getChanges().isEmpty()) {
			getAccounts().updateAccount(mAccount, transaction);
		}
		return null;
	}

	/** The template's visibility (for adding or for editing), unless provisioning hides or locks the element. */
	private EGuiVisibility getVisibility(EGuiElement element) {
		EGuiVisibility global = BriaGraph.INSTANCE.getGuiVisibilityStore().getGuiVisibility(element);
		EGuiVisibility own = isCreateMode() ? mTemplate.getVisibilityForAdd(element) : mTemplate.getVisibility(element);
		if (own == null) {
			return global;
		}
		return EGuiVisibility.get(own.getHidden() || global.getHidden(), own.getReadonly() || global.getReadonly());
	}

	private static AccountTemplatesProvider getTemplates() {
		return BriaGraph.INSTANCE.getSettings().getAccountTemplatesProvider();
	}

	private static AccountTemplate findTemplate(String name) {
		for (EAccTemplateType type : EAccTemplateType.values()) {
			for (AccountTemplate template : getTemplates().getAccountTemplates(type)) {
				if (template.getName() != null && template.getName().equals(name)) {
					return template;
				}
			}
		}
		return null;
	}

	/** The template the account was made from, else the generic template of its type. */
	private static AccountTemplate findTemplate(AccountData data) {
		for (EAccTemplateType type : EAccTemplateType.values()) {
			for (AccountTemplate template : getTemplates().getAccountTemplates(type)) {
				if (data.isMatching(template)) {
					return template;
				}
			}
		}
		return getTemplates().getGenericTemplate(data.getType());
	}

	private static int labelOf(EGuiElement element) {
		switch (element) {
			case Nickname:
				return R.string.tAccountDetailsAccountName;
			case UserName:
				return R.string.tAccountDetailsUserName;
			case Password:
				return R.string.tAccountDetailsPassword;
			case DisplayName:
				return R.string.tAccountDetailsDisplayName;
			case Domain:
				return R.string.tAccountDetailsDomain;
			default:
				return R.string.tAccountDetailsVoiceMailNumber;
		}
	}
}

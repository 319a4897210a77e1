package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.ISettingsReader;

/**
 * The media (SRTP) encryption settings of calls, read from the settings by the call manager.
 */
public class MediaEncryption {

	private final ISettingsReader<ESetting> mSettings;

	public MediaEncryption(ISettingsReader<ESetting> settings) {
		mSettings = settings;
	}

	/** The calls of the account offer encrypted audio (SRTP): its EncryptAudio is not Never. */
	public boolean isEncrypted(Account account) {
		return account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class) != EEncryptAudio.Never;
	}
}

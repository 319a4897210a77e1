package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

/**
 * The user's own presence, as published on the accounts.
 */
public class OwnPresenceManager {

	private final ISettingsReader<ESetting> mSettings;
	private final IAccounts mAccounts;

	public OwnPresenceManager(ISettingsReader<ESetting> settings, IAccounts accounts) {
		mSettings = settings;
		mAccounts = accounts;
	}
}

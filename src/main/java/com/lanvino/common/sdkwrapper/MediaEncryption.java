package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

/**
 * The media (SRTP) encryption settings of calls, read from the settings by the call manager.
 */
public class MediaEncryption {

	private final ISettingsReader<ESetting> mSettings;

	public MediaEncryption(ISettingsReader<ESetting> settings) {
		mSettings = settings;
	}
}

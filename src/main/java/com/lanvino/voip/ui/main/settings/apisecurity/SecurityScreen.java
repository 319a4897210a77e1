package com.lanvino.voip.ui.main.settings.apisecurity;

import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen with a single preference page built from the security settings XML, driven by
 * SecurityPresenter.
 */
@Layout(R.layout.security_screen)
public class SecurityScreen extends AbstractPreferenceScreen<SecurityPresenter> {

	@Override
	protected List<PreferencePage> getPreferencePages() {
		List<PreferencePage> pages = new ArrayList<>();
		// The trailing null is passed for the page's last argument, so this page supplies nothing
		// there.
		pages.add(new PreferencePage(EGuiElement.SecurityScreen, R.string.tSecuritySettings, R.xml.security_settings, null));
		return pages;
	}

	@Override
	public Class<? extends SecurityPresenter> getPresenterClass() {
		return SecurityPresenter.class;
	}

	@Override
	public String getTitle() {
		return getActivity().getString(R.string.tSecuritySettings);
	}

}

/*
 * Shows a single page of security settings, built from the security settings XML. The applications
 * entry takes its summary from the presenter whenever its value is refreshed, and a click on it is
 * passed to the presenter. Every other preference falls through to the base class.
 */
package com.lanvino.voip.ui.main.settings.apisecurity;

import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.security_screen)
public class SecurityScreen extends AbstractPreferenceScreen<SecurityPresenter> {

	/**
	 * The preference key matched in both the summary update and the click handler below.
	 */
	private static final String KEY_APPLICATIONS = "WebApiApplications";

	@Override
	protected List<PreferencePage> getPreferencePages() {
		List<PreferencePage> pages = new ArrayList<>();
		pages.add(new PreferencePage(EGuiElement.SecurityScreen, R.string.tSecuritySettings, R.xml.security_settings, null));
		return pages;
	}

	@Override
	protected void postProcessUpdateValue(CpcPreferenceFragment.PrefInfo prefInfo) {
		if (KEY_APPLICATIONS.equals(prefInfo.preference.getKey())) {
			prefInfo.preference.setSummary(getPresenter().getAnsweredApplications());
		}
	}

	/** A click on the applications forgets them: they are asked again when they next connect. */
	@Override
	protected boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo prefInfo) {
		if (KEY_APPLICATIONS.equals(prefInfo.preference.getKey())) {
			getPresenter().forgetAnsweredApplications();
			// Returning true consumes the click, so the base class does not handle this entry as
			// well.
			return true;
		}
		return super.onPreferenceClick(prefInfo);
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

/*
 * Gives the base preference screen one page built from the user preferences XML and asks the
 * presenter which elements to hide. A click on the custom colours element opens the colour picker
 * and is reported as handled. Every other click goes to the base screen.
 */
package com.lanvino.voip.ui.main.settings.preferences;

import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's preferences (calls, messaging, video, start-up, login, LDAP): one page of the
 * UserPrefsScreen elements; the custom colours entry opens the colour picker.
 */
@Layout(name = "preference_screen")
public class PreferencesScreen extends AbstractPreferenceScreen<PreferencesPresenter> {

	@Override
	protected List<PreferencePage> getPreferencePages() {
		List<PreferencePage> pages = new ArrayList<>();
		pages.add(new PreferencePage(EGuiElement.UserPrefsScreen, R.string.tSettingsPreferences, R.xml.user_preferences, null));
		return pages;
	}

	@Override
	protected boolean isHidden(EGuiElement element) {
		// Elements the presenter does not offer are hidden; for example, the LDAP category is
		// hidden when FeatureLdap is off.
		return !getPresenter().isOffered(element);
	}

	@Override
	protected boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo prefInfo) {
		if (prefInfo.guiElement == EGuiElement.CustomColor) {
			getCoordinator().flow().goTo(EMainScreenList.COLOR_PICKER);
			return true;
		}
		return super.onPreferenceClick(prefInfo);
	}

	@Override
	public Class<? extends PreferencesPresenter> getPresenterClass() {
		return PreferencesPresenter.class;
	}
}

package com.lanvino.voip.ui.main.settings.preferences;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * The user's preferences: which parts of the page the application's features offer.
 */
public class PreferencesPresenter extends AbstractPresenter {

	/** The LDAP directory and the auto login parts need their features. */
	public boolean isOffered(EGuiElement element) {
		switch (element) {
			case LdapSettingsCateg:
				return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureLdap);
			case AutoLoginCateg:
				return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureProvisioning);
			default:
				return true;
		}
	}
}

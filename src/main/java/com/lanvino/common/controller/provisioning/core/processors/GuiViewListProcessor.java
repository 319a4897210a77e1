/*
 * Applies GUI view visibility rules from a provisioning response. Views whose name starts with
 * "GuiViewAccount" change the account templates held by the request's provider. All other views
 * change the global GuiVisibilities setting. On both paths a view-level hide/ro pair is applied
 * first to the view's own elements, and then each elem entry overrides its elements, so elem
 * values win. determineVisibility merges each pair with a default visibility, and process saves
 * the templates once, after all views.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import android.text.TextUtils;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Log;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GuiViewListProcessor implements IProvisioningXmlProcessor {
	private static final String TAG = "GuiViewListProcessor";
	
	@Override
	public void process(ProvisioningRequest aRequest) {
		// Process view content from provisioning into maps first
		NodeList guiViewList = aRequest.getResponseDoc().getElementsByTagName("gui_view_list");
		Element guiViewListNode = (Element) guiViewList.item(0);
		if (guiViewListNode == null) {
			Log.d(TAG, "process() - Gui view list not found");
			// Returning here also skips saving the templates.
			return;
		}

		NodeList guiViews = guiViewListNode.getElementsByTagName("gui_view");
		for(int i=0; i<guiViews.getLength(); i++) {
			Element m = (Element) guiViews.item(i);
			
			String guiViewName = m.getAttribute("name");
			if (guiViewName.startsWith("GuiViewAccount")) {
				processAccountGuiView(m, aRequest);
			} else {
				processGuiView(m, aRequest);
			}
		}
		
		//then serialize
		aRequest.getAccountTemplatesProvider().saveTemplates();
	}

	private void processGuiView(Element aGuiViewNode, ProvisioningRequest aRequest) {
		String guiViewName = aGuiViewNode.getAttribute("name");

		// The view map links elem names to GUI elements. Its null key holds the elements that the
		// view-level hide/ro attributes apply to.
		Map<String, EGuiElement[]> guiViewMap = ProvisioningMaps.getGuiViewsMap().get(guiViewName);
		if(guiViewMap == null) {
			Log.w(TAG, "processGuiView - unknown gui view: " + guiViewName);
			return;
		}

		Map<EGuiElement, EGuiVisibility> guiVisibilities = aRequest.getSettings().getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
		// A default is kept only for a flag whose attribute cannot be read as a boolean.
		SettingDefaults defaults = SettingDefaults.get(aRequest.getContext());
		Map<EGuiElement, EGuiVisibility> defaultGuiVisibilities = defaults.getGuiVisibilities();
		String hide = aGuiViewNode.getAttribute("hide");
		String ro = aGuiViewNode.getAttribute("ro");
		// The view-level attributes are applied only when at least one of them is non-empty.
		if(!TextUtils.isEmpty(hide) || !TextUtils.isEmpty(ro)) {
			EGuiElement [] guiElements = guiViewMap.get(null);
			if(guiElements == null) {
				Log.w(TAG, "processGuiView - gui view does not have defined gui element: " + guiViewName);
			} else {
				for(EGuiElement element : guiElements) {
					final EGuiVisibility defaultVisibility = defaultGuiVisibilities.get(element);
					EGuiVisibility visibility = determineVisibility(hide, ro, defaultVisibility);
					guiVisibilities.put(element, visibility);
				}
			}
		}

		// getElementsByTagName searches all descendants of this view node, in document order.
		NodeList elems = aGuiViewNode.getElementsByTagName("elem");
		for(int j=0; j<elems.getLength(); j++) {
			Element elem = (Element)elems.item(j);

			String elemName = elem.getAttribute("name");
			EGuiElement [] guiElements = guiViewMap.get(elemName);
			if(guiElements == null) {
				Log.w(TAG, "processGuiView - unknown gui view element: " + guiViewName + "/" + elemName);
				continue;
			}

			String elemHide = elem.getAttribute("hide");
			String elemRo = elem.getAttribute("ro");
			for(EGuiElement element : guiElements) {
				final EGuiVisibility defaultVisibility = defaultGuiVisibilities.get(element);
				EGuiVisibility visibility = determineVisibility(elemHide, elemRo, defaultVisibility);
				guiVisibilities.put(element, visibility);
			}
		}

		// The map is stored once, after all elems of this view are applied.
		aRequest.getSettings().set(ESetting.GuiVisibilities, guiVisibilities);
	}

	/**
	 * The view name picks both the template type and the element map. "Provisioned" gives
	 * Provisioned, otherwise "Provider" gives Branded, otherwise Generic. "Advanced" and
	 * "Features" select their own maps, otherwise the base account map is used. For example,
	 * "GuiViewAccountProviderAdvanced" changes every Branded template using the advanced map.
	 */
	private void processAccountGuiView(Element aGuiViewNode, ProvisioningRequest aRequest) {
		String guiViewName = aGuiViewNode.getAttribute("name");
		EAccTemplateType type = EAccTemplateType.Generic;
		if (guiViewName.contains("Provisioned")) {
			type = EAccTemplateType.Provisioned;
		} else if (guiViewName.contains("Provider")) {
			type = EAccTemplateType.Branded;
		}
		// Changes go to the template objects in this list, and process saves them after all views.
		List<AccountTemplate> accountTemplates = aRequest.getAccountTemplatesProvider().getAccountTemplates(type);
		Map<String, EGuiElement[]> guiViewMap;
		if (guiViewName.contains("Advanced")) {
			guiViewMap = ProvisioningMaps.getGuiViewsMap().get("GuiViewAccountAdvanced");
		} else if (guiViewName.contains("Features")) {
			guiViewMap = ProvisioningMaps.getGuiViewsMap().get("GuiViewAccountFeatures");
		} else {
			guiViewMap = ProvisioningMaps.getGuiViewsMap().get("GuiViewAccount");
		}

		String hide = aGuiViewNode.getAttribute("hide");
		String ro = aGuiViewNode.getAttribute("ro");
		if(!TextUtils.isEmpty(hide) || !TextUtils.isEmpty(ro)) {
			EGuiElement [] guiElements = guiViewMap.get(null);
			if(guiElements == null) {
				Log.w(TAG, "processGuiView - gui view does not have defined gui element: " + guiViewName);
			} else {
				for (AccountTemplate acct : accountTemplates) {
					SettingDefaults defaults = SettingDefaults.get(aRequest.getContext());
					// Defaults come from the generic template for each account's own type. Without
					// one, determineVisibility starts from not hidden and not read-only.
					AccountTemplate tmpl = defaults.getGenericTemplate(acct.getAccountType());
					for(EGuiElement element : guiElements) {
						EGuiVisibility defaultVis = tmpl == null ? null : tmpl.getVisibility(element);
						EGuiVisibility visibility = determineVisibility(hide, ro, defaultVis);
						acct.setVisibility(element, visibility);
					}
				}
			}
		}

		NodeList elems = aGuiViewNode.getElementsByTagName("elem");
		for(int j=0; j<elems.getLength(); j++) {
			Element elem = (Element)elems.item(j);

			String elemName = elem.getAttribute("name");
			EGuiElement [] guiElements = guiViewMap.get(elemName);
			if(guiElements == null) {
				Log.w(TAG, "processGuiView - unknown gui view element: " + guiViewName + "/" + elemName);
				continue;
			}

			String elemHide = elem.getAttribute("hide");
			String elemRo = elem.getAttribute("ro");
			// Each elem is applied to every template of the selected type.
			for (AccountTemplate acct : accountTemplates) {
				SettingDefaults defaults = SettingDefaults.get(aRequest.getContext());
				AccountTemplate tmpl = defaults.getGenericTemplate(acct.getAccountType());
				for(EGuiElement element : guiElements) {
					EGuiVisibility defaultVisibility = tmpl == null ? null : tmpl.getVisibility(element);
					EGuiVisibility visibility = determineVisibility(elemHide, elemRo, defaultVisibility);
					acct.setVisibility(element, visibility);
				}
			}
		}
	}

	/**
	 * Determine the final visibility of a GUI element.
	 * Valid hide/ro values override the given default visibility.
	 */
	private EGuiVisibility determineVisibility(String aHide, String aRo, EGuiVisibility aDefaultGuiVisibility) {
		// With no default, both flags start as false.
		boolean hidden = false, readonly = false;
		if (aDefaultGuiVisibility != null) {
			hidden = aDefaultGuiVisibility.getHidden();
			readonly = aDefaultGuiVisibility.getReadonly();
		}
		Boolean isHide = null, isRo = null;
		// If building or reading the boolean throws, that flag keeps its default value.
		try {
			isHide = new Variant(Variant.EVariantType.eBoolean, aHide).getBoolean();
		} catch (Exception e) {
		}
		try {
			isRo = new Variant(Variant.EVariantType.eBoolean, aRo).getBoolean();
		} catch (Exception e) {
		}
		if (isHide != null) {
			hidden = isHide;
		}
		if (isRo != null) {
			readonly = isRo;
		}
		// Example: a default with hidden false and readonly true, plus hide "true" and ro "false",
		// gives EGuiVisibility.get(true, false).
		EGuiVisibility visibility = EGuiVisibility.get(hidden, readonly);
		return visibility;
	}
}

/*
 * Applies the GUI behaviour section of a provisioning response. Each named gui_behaviour entry
 * maps either to a setting or to a GUI element. A setting is parsed from the value and stored. For
 * a GUI element, the boolean value sets that element's visibility in the GuiVisibilities map
 * setting.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Log;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GuiBehavioursProcessor implements IProvisioningXmlProcessor {
	private static final String TAG = "GuiBehavioursProcessor";

	@Override
	public void process(ProvisioningRequest aRequest) {
		NodeList guiBehaviourList = aRequest.getResponseDoc().getElementsByTagName("gui_behaviour_list");
		Element guiBehaviourListNode = (Element) guiBehaviourList.item(0);
		if (guiBehaviourListNode == null) {
			Log.w(TAG, "process() - Gui behaviour list not found");
			return;
		}

		NodeList behaviours = guiBehaviourListNode.getElementsByTagName("gui_behaviour");
		for(int i=0; i<behaviours.getLength(); i++) {
			Element m = (Element) behaviours.item(i);
			
			String element = m.getAttribute("name");
			String value = m.getAttribute("value");

			// The map yields either an ESetting or an EGuiElement. A value of any other type
			// matches neither branch and is ignored without a log.
			Object guiBehaviourInstance = ProvisioningMaps.getGuiBehavioursMap().get(element);
			if(guiBehaviourInstance == null) {
				Log.w(TAG, "process() - Unknown gui behaviour element: " + element);
				continue;
			}

			if(guiBehaviourInstance instanceof ESetting){
				ESetting settingType = (ESetting) guiBehaviourInstance;
				
				AbstractSettingValue abstractSetting = ProcessorUtils.parse(aRequest, settingType, value);
				if(abstractSetting != null) {
					aRequest.getSettings().set(settingType, abstractSetting);
				}
			}
			else if (guiBehaviourInstance instanceof EGuiElement) {
				EGuiElement elementType = (EGuiElement) guiBehaviourInstance;

				// The value means "hide": true gives Hidden and false gives Enabled. For example,
				// value "true" on an element stores Hidden for it.
				Variant guiElemVisibilityVariant = new Variant(Variant.EVariantType.eBoolean, value);
				if (guiElemVisibilityVariant.isValid()) {
					// The map is read and written back once per entry, so a later entry for the
					// same element replaces the earlier visibility.
					Map<EGuiElement, EGuiVisibility> guiVisibilites = aRequest.getSettings().getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
					EGuiVisibility val = guiElemVisibilityVariant.getBoolean() ? EGuiVisibility.Hidden : EGuiVisibility.Enabled;
					guiVisibilites.put(elementType, val);
					aRequest.getSettings().set(ESetting.GuiVisibilities, guiVisibilites);
				}
				else {
					Log.e(TAG, "process() - Invalid value for '" + element + "' GUI behaviour: " + value );
				}
			}
		}
	}
}

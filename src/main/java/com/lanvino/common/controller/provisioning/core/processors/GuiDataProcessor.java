/*
 * Copies the GUI data section of a provisioning response into settings. Each data entry's name is
 * looked up in the GUI data map, and its value is parsed into the matching setting. A missing
 * section is only logged at debug level and leaves the settings unchanged.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GuiDataProcessor implements IProvisioningXmlProcessor {
	private static final String TAG = "GuiDataProcessor";

	@Override
	public void process(ProvisioningRequest aRequest) {
		NodeList guiDataList = aRequest.getResponseDoc().getElementsByTagName("gui_data_list");
		Element guiDataListNode = (Element) guiDataList.item(0);
		if (guiDataListNode == null) {
			Log.d(TAG, "process() - Gui data list not found");
			return;
		}

		NodeList dataList = guiDataListNode.getElementsByTagName("data");
		for(int i=0; i<dataList.getLength(); i++) {
			Element m = (Element) dataList.item(i);
			String element = m.getAttribute("name");
			String value = m.getAttribute("value");
			
			ESetting settingType = ProvisioningMaps.getGuiDataMap().get(element);
			// Unknown names are skipped with a warning, and the remaining entries are still
			// processed.
			if(settingType == null) {
				Log.w(TAG, "process() - Unknown data element: " + element);
				continue;
			}
			
			AbstractSettingValue abstractSetting = ProcessorUtils.parse(aRequest, settingType, value);
			// A null parse result leaves the current value in place.
			if(abstractSetting != null) {
				aRequest.getSettings().set(settingType, abstractSetting);
			}
		}
	}

}

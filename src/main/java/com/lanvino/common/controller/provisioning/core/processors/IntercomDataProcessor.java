/*
 * Reads the intercom section of a provisioning response into settings. Each data entry's name is
 * prefixed with "Intercom/" and looked up in the core data map, so intercom keys share that map
 * with the plain core entries without clashing. For example, a name X is looked up as
 * "Intercom/X". Matching values are parsed and stored, unknown names are skipped with a warning,
 * and a missing section is only logged.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntercomDataProcessor implements IProvisioningXmlProcessor {
	private static final String TAG = "IntercomDataProcessor";

	@Override
	public void process(ProvisioningRequest aRequest) {
		NodeList intercomList = aRequest.getResponseDoc().getElementsByTagName("intercom");
		Element intercomNode = (Element) intercomList.item(0);
		if(intercomNode == null) {
			Log.d(TAG, "process() - Intercom data not found");
			return;
		}

		NodeList dataList = intercomNode.getElementsByTagName("data");
		for (int i = 0; i < dataList.getLength(); i++) {
			Element m = (Element) dataList.item(i);

			String element = m.getAttribute("name");
			String value = m.getAttribute("value");

			ESetting settingType = ProvisioningMaps.getCoreDataMap().get("Intercom/"+ element);
			if (settingType == null) {
				Log.w(TAG, "process() - Unknown data element: " + element);
				continue;
			}

			AbstractSettingValue abstractSetting = ProcessorUtils.parse(aRequest, settingType, value);
			// A null parse result leaves the setting unchanged.
			if (abstractSetting != null) {
				aRequest.getSettings().set(settingType, abstractSetting);
			}
		}
	}

}

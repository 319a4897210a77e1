/*
 * Reads the LDAP section of a provisioning response into settings. Plain data entries are mapped
 * by name through the LDAP data map and parsed from their value. The optional ldap_map_list then
 * feeds each ldap_map entry into up to two settings. Its filter goes to the setting mapped under
 * its plain name, and its value goes to the setting mapped under "LdapMap/" plus its name.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LdapDataProcessor implements IProvisioningXmlProcessor {
	private static final String TAG = "LdapDataProcessor";

	@Override
	public void process(ProvisioningRequest aRequest) {
		NodeList ldapDataList = aRequest.getResponseDoc().getElementsByTagName("ldap_data_list");
		Element ldapDataListNode = (Element) ldapDataList.item(0);
		if(ldapDataListNode == null) {
			Log.d(TAG, "process() - Ldap data not found");
			return;
		}

		// getElementsByTagName searches all descendants, in document order.
		NodeList dataList = ldapDataListNode.getElementsByTagName("data");
		for (int i = 0; i < dataList.getLength(); i++) {
			Element m = (Element) dataList.item(i);

			String element = m.getAttribute("name");
			String value = m.getAttribute("value");

			ESetting settingType = ProvisioningMaps.getLdapDataMap().get(element);
			if (settingType == null) {
				Log.w(TAG, "process() - Unknown data element: " + element);
				continue;
			}

			AbstractSettingValue abstractSetting = ProcessorUtils.parse(aRequest, settingType, value);
			if (abstractSetting != null) {
				aRequest.getSettings().set(settingType, abstractSetting);
			}
		}

		// The map list is read only when the LDAP section exists, because the early return above
		// ends the method otherwise.
		Element ldapMapListNode = (Element) ldapDataListNode.getElementsByTagName("ldap_map_list").item(0);
		if(ldapMapListNode != null) {
			NodeList ldapMapList = ldapMapListNode.getElementsByTagName("ldap_map");
			for (int i = 0; i < ldapMapList.getLength(); i++) {
				Element m = (Element) ldapMapList.item(i);

				String element = m.getAttribute("name");
				String value = m.getAttribute("value");
				String filter = m.getAttribute("filter");

				ESetting settingType = ProvisioningMaps.getLdapDataMap().get(element);
				
				// Unlike the data entries, ldap_map names with no match are not logged, and either
				// lookup may match on its own. For example, an ldap_map named X with both keys
				// mapped sets two settings: one from filter and one from value.
				if (settingType != null) {
					AbstractSettingValue abstractSetting = ProcessorUtils.parse(aRequest, settingType, filter);
					if (abstractSetting != null) {
						aRequest.getSettings().set(settingType, abstractSetting);
					}
				}
				
				// Handle ESetting.LdapMap* settings passed as ldap_map element attributes in provisioning doc
				// Allows to explicitly specify which attribute should be mapped from ldap
				settingType = ProvisioningMaps.getLdapDataMap().get("LdapMap/" + element);
				if (settingType != null) {
					AbstractSettingValue abstractSetting = ProcessorUtils.parse(aRequest, settingType, value);
					if (abstractSetting != null) {
						aRequest.getSettings().set(settingType, abstractSetting);
					}
				}

			}
		}
	}

}

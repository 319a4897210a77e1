/*
 * Reads the shared call appearance section of a provisioning response into global settings. Each
 * named data entry is looked up under an "SCA/" prefix in the core data map, parsed with
 * ProcessorUtils.parse and stored, and the remote line list becomes the list of monitored lines.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScaDataProcessor implements IProvisioningXmlProcessor {
    private static final String TAG = "ScaDataProcessor";

    @Override
    public void process(final ProvisioningRequest aRequest) {
        NodeList scaNodes = aRequest.getResponseDoc().getElementsByTagName("shared_call_appearance");

        Element scaElement = (Element) scaNodes.item(0);
        // A missing section is logged at debug level, sets no request error and stores nothing.
        if (scaElement == null) {
            Log.d(TAG, "process() - Sca data not found");
            return;
        }

        // Data elements at any depth under the section are read, including any nested inside
        // remote_line_list.
        NodeList nodes = scaElement.getElementsByTagName("data");
        for (int ii = 0; ii < nodes.getLength(); ii++) {
            Element dataElement = (Element) nodes.item(ii);
            String name = dataElement.getAttribute("name");
            String value = dataElement.getAttribute("value");

            // The lookup key is the data name with "SCA/" in front, e.g. name "x" is looked up as
            // "SCA/x". The map entry is then cast to ESetting.
            ESetting setting = (ESetting) ProvisioningMaps.getCoreDataMap().get("SCA/" + name);
            if (setting == null) {
                Log.w(TAG, "process() - Unknown data element: " + name);
            } else {
                AbstractSettingValue val = ProcessorUtils.parse(aRequest, setting, value);
                // A value that ProcessorUtils.parse rejects is skipped without setting a request
                // error.
                if (val != null) {
                    aRequest.getSettings().set(setting, val);
                }
            }
        }

        Element remoteLineListEl = (Element) scaElement.getElementsByTagName("remote_line_list").item(0);
        // When the list element is present the setting is set, to an empty list if there are no
        // monitored_line elements. When it is absent the setting is left untouched.
        if (remoteLineListEl != null) {
            NodeList nodesEl = remoteLineListEl.getElementsByTagName("monitored_line");

            List<String> list = new ArrayList<String>();
            for (int ii = 0; ii < nodesEl.getLength(); ii++) {
                list.add(((Element) nodesEl.item(ii)).getAttribute("value"));
            }

            aRequest.getSettings().set(ESetting.ScaMonitoredLines, list);
        }

    }
}

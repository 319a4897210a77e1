/*
 * Reads the first busy_lamp_field element of the response into BLF settings: each data element is
 * looked up in the core data map under a BLF/ prefix and its parsed value stored, then the first
 * remote_line_list, when present, replaces BlfMonitoredLines with the value of every
 * monitored_line in document order.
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

public class BlfDataProcessor implements IProvisioningXmlProcessor
{
    private static final String TAG = "BlfDataProcessor";
    
    @Override
    public void process(ProvisioningRequest request)
    {
        Element e = (Element) request.getResponseDoc().getElementsByTagName("busy_lamp_field").item(0);
        if(e == null)
        {
            Log.d(TAG, "process() - Blf data not found");
            return;
        }
  
        // Data elements at any depth under busy_lamp_field are read, including any nested inside
        // remote_line_list.
        NodeList elements = e.getElementsByTagName("data");
        for (int i=0; i<elements.getLength(); i++)
        {
            Element dataElement = (Element) elements.item(i);
            String dataName = dataElement.getAttribute("name");
            String dataValue = dataElement.getAttribute("value");
            
            // A data name x is looked up as BLF/x, so only names with that prefix in the core map
            // take effect.
            ESetting setting = ProvisioningMaps.getCoreDataMap().get("BLF/" + dataName);
            if(setting == null)
            {
                Log.w(TAG, "process() - Unknown data element: " + dataName);
            } else {
                AbstractSettingValue<?> settingValue = ProcessorUtils.parse(request, setting, dataValue);
                if(settingValue != null)
                    request.getSettings().set(setting, settingValue);
            }
        }
            
        // Monitored lines
        e = (Element) e.getElementsByTagName("remote_line_list").item(0);
        if (e != null) {
	        NodeList monListElements = e.getElementsByTagName("monitored_line");
	        List<String> monitoredLines = new ArrayList<String>();
	        for (int i=0; i<monListElements.getLength(); i++) {
	            e = (Element) monListElements.item(i);
	            // Values are added as they are, empty strings included; with no monitored_line the
	            // setting becomes an empty list.
	            monitoredLines.add(e.getAttribute("value"));
	        }
	        request.getSettings().set(ESetting.BlfMonitoredLines, monitoredLines);
        }
        
    }
}

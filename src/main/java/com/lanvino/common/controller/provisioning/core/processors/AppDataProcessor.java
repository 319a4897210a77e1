/*
 * Copies application settings from the first app_data_list element of the response into the
 * request's settings. Each data name is looked up in the app data map and its parsed value stored;
 * ext elements under ext_list are looked up as extName/dataName, and an ext named broadworks can
 * also set BroadWorksEnabled through its enabled attribute. Unknown names are logged and skipped.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppDataProcessor implements IProvisioningXmlProcessor
{
    private static final String TAG = "AppDataProcessor";

    @Override
    public void process(ProvisioningRequest request)
    {
        Element appDataList = (Element) request.getResponseDoc().getElementsByTagName("app_data_list").item(0);
        
        // Without an app_data_list nothing is changed, BroadWorksEnabled included.
        if(appDataList == null)
        {
            Log.w(TAG, "process() - App data not found");
            return;
        }
  
        for (Element element : ProcessorUtils.getChildrenByTagName(appDataList, "data"))
        {
            String dataName = element.getAttribute("name");
            String dataValue = element.getAttribute("value");
            
            ESetting setting = ProvisioningMaps.getAppDataMap().get(dataName);
            if(setting == null)
            {
                Log.w(TAG, "process() - Unknown data element: " + dataName);
                continue;
            }
            
            // A null parse result leaves the setting as it was.
            AbstractSettingValue<?> settingValue = ProcessorUtils.parse(request, setting, dataValue);
            if(settingValue != null)
                request.getSettings().set(setting, settingValue);
        }

        // Retrieve extended data elements
        Element elem = (Element) appDataList.getElementsByTagName("ext_list").item(0);
        if (elem != null) {           
            NodeList extElements = elem.getElementsByTagName("ext");
            for (int i=0; i<extElements.getLength(); i++) {
                Element extElement = (Element)extElements.item(i);
                String ex = extElement.getAttribute("name");
                
                // This queries only the current ext, so each data element is tried with its own
                // ext name; only names known to the app data map are
                // applied.
                NodeList dataElements = extElement.getElementsByTagName("data");
                for (int j=0; j<dataElements.getLength(); j++) {
                    Element de = (Element) dataElements.item(j);
                    // For example, data b under ext a is looked up as a/b.
                    String extDataName = ex + "/" + de.getAttribute("name");
                    String extDataValue = de.getAttribute("value");
                   
                    ESetting setting = ProvisioningMaps.getAppDataMap().get(extDataName);
                    if (setting == null) {
                        Log.w(TAG, "process() - Unknown data element: " + extDataName);
                        continue;
                    }
                    
                    AbstractSettingValue<?> settingValue = ProcessorUtils.parse(request, setting, extDataValue);
                    if (settingValue != null) {
                        request.getSettings().set(setting, settingValue);
                    }
                }
                
                // Handle 'broadworks enabled' boolean
                if("broadworks".equals(ex)) {
                	String bwEnabled = extElement.getAttribute("enabled");
                	Variant var = new Variant(Variant.EVariantType.eBoolean, bwEnabled);
                	if(var.isValid()) {
                		request.getSettings().set(ESetting.BroadWorksEnabled, var.getBoolean());
                	}
                }
            }
        }
    }
}

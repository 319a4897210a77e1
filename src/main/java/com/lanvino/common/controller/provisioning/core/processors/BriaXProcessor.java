/*
 * Reads the user profile from the first login_response element and stores one EBriaXUserType in
 * the settings, None when no profile is given or it is not recognised.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the login response from Bria X server, containing user profile
 */
public class BriaXProcessor implements IProvisioningXmlProcessor
{
    private static final String TAG = "BriaXProcessor";

    @Override
    public void process(ProvisioningRequest request)
    {
       Element e = (Element) request.getResponseDoc().getElementsByTagName("login_response").item(0);

        if(e == null)
        {
            // On a missing login_response the method returns before writing, so BriaXUserType
            // keeps its earlier value.
            Log.e(TAG, "process() - Login response not found");
            return;
        }
  
        NodeList elements = e.getElementsByTagName("data");
        // None is written when no data element is named userProfile.
        EBriaXUserType userProfile = EBriaXUserType.None;
        for (int i=0; i<elements.getLength(); i++)
        {
            e = (Element) elements.item(i);
            String dataName = e.getAttribute("name");
            String dataValue = e.getAttribute("value");
            
            // The name matches in any case; when several userProfile entries exist, the last one
            // decides.
            if (dataName.equalsIgnoreCase("userProfile")) {
                // Solo is compared ignoring case, but Managed must match its XML value exactly;
                // anything else resets the result to None.
                if (EBriaXUserType.Solo.getXmlValue().equalsIgnoreCase(dataValue)) {
                    userProfile = EBriaXUserType.Solo;
                } else if (EBriaXUserType.Managed.getXmlValue().equals(dataValue)) {
                    userProfile = EBriaXUserType.Managed;
                } else {
                    Log.w(TAG, "process() - invalid user profile: " + dataValue);
                    userProfile = EBriaXUserType.None;
                }
            }
        }
        
        request.getSettings().set(ESetting.BriaXUserType, userProfile);
    }
}

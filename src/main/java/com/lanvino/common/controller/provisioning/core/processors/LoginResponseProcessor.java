/*
 * Reads the login part of a provisioning response into the request: first the status outcome and
 * error text, then a fixed set of named refresh and expiry values, which are stored as settings.
 * Malformed values are recorded through the request's error object.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginResponseProcessor implements IProvisioningXmlProcessor {
    private static final String TAG = "LoginResponseProcessor";

    @Override
    public void process(ProvisioningRequest aRequest) {
        // Only the first login_response element in the whole document is used, and any others are
        // ignored.
        NodeList loginNodes = aRequest.getResponseDoc().getElementsByTagName("login_response");

        Element loginElement = (Element) loginNodes.item(0);
        // A missing login element only logs and returns, so the request's error and success state
        // stay as they were.
        if (loginElement == null) {
            Log.e(TAG, "process() - Login response not found");
            return;
        }

        NodeList nodes = loginElement.getElementsByTagName("status");
        Element statusElement = (Element) nodes.item(0);
        if (statusElement == null) {
            Log.e(TAG, "process() - Status not found in login response");
            aRequest.getError().set(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.XmlProcessingError, null);
            return;
        }

        // getAttribute yields an empty string when the attribute is absent, and that string goes
        // through the same boolean validity check as any other text.
        String successStr = statusElement.getAttribute("success");
        Variant success = new Variant(Variant.EVariantType.eBoolean, successStr);
        // An invalid value sets the error but does not return, so the error text and data elements
        // below are still processed.
        if (success.isValid()) {
            aRequest.setResponseSuccess(success.getBoolean());
        } else {
            Log.e(TAG, "process() - Invalid value for 'success' attribute of 'status' element: " + successStr);
            aRequest.getError().set(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.XmlProcessingError, null);
        }

        // When success was invalid, this test reads whatever success state the request already
        // held.
        if (!aRequest.isResponseSuccess()) {
            String message = statusElement.getAttribute("error_text");
            aRequest.setResponseMessage(message);
        }

        // This collects every data element below the login element at any depth, in document
        // order. Names matching none of the four keys are skipped without a log.
        nodes = loginElement.getElementsByTagName("data");
        for (int ii = 0; ii < nodes.getLength(); ii++) {
            Element dataElement = (Element) nodes.item(ii);
            String name = dataElement.getAttribute("name");
            String value = dataElement.getAttribute("value");

            // Names compare case-insensitively, so refreshurl matches refreshURL. Both refresh
            // values are stored as raw strings without validation.
            if (name.equalsIgnoreCase("refreshTimeValue")) {
                aRequest.getSettings().set(ESetting.ProvisioningRefreshTimeValue, value);

            } else if (name.equalsIgnoreCase("refreshURL")) {
                aRequest.getSettings().set(ESetting.ProvisioningRefreshUrl, value);

            } else if (name.equalsIgnoreCase("logoutOnRefreshFailure")) {
                Variant logoutOnRefreshFailure = new Variant(Variant.EVariantType.eBoolean, value);
                // A bad boolean here, or a bad integer in the branch below, sets the error, yet
                // the loop goes on with the remaining data elements.
                if (logoutOnRefreshFailure.isValid()) {
                    aRequest.getSettings().set(ESetting.ProvisioningLogoutOnRefreshFailure, logoutOnRefreshFailure.getBoolean());
                } else {
                    Log.e(TAG, "process() - Invalid value for 'logoutOnRefreshFailure': " + value);
                    aRequest.getError().set(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.XmlProcessingError, null);
                }
            } else if (name.equalsIgnoreCase("loginExpirationGracePeriod")) {
                Variant loginExpireGracePeriod = new Variant(Variant.EVariantType.eInt, value);
                if (loginExpireGracePeriod.isValid()) {
                    aRequest.getSettings().set(ESetting.ProvisioningLoginExpireGracePeriod, loginExpireGracePeriod.getInt());
                } else {
                    Log.e(TAG, "process() - Invalid value for 'loginExpirationGracePeriod': " + value);
                    aRequest.getError().set(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.XmlProcessingError, null);
                }
            }
        }
    }

}

/*
 * Shared helpers for the provisioning XML processors: they turn provisioned text into a typed
 * value for a global or account setting, pick out direct child elements, and apply a user type's
 * GUI visibilities. Both parse overloads first substitute the login username and password tags in
 * string-typed values. They then create a fresh value of the setting's type and fill it, mapping
 * integer codes to enum constants for the enum settings. A parse failure returns null, which
 * ScaDataProcessor treats as "skip this setting".
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProcessorUtils {
    private static final String TAG = "ProcessorUtils";
    /**
     * These literal placeholders are replaced anywhere in a string-typed value by the request's
     * login username and password.
     */
    private static final String LOGIN_USERNAME_TAG = "$loginusername$";
    private static final String LOGIN_PASSWORD_TAG = "$loginpassword$";

    public static AbstractSettingValue parse(ProvisioningRequest aRequest, ESetting aSetting, String aValue) {
        // replace tags
        if (aSetting.getType().getBaseType() == SettingType.EBaseType.STR) {
            // This runs before the try block, so an exception from the substitution reaches the
            // caller instead of yielding null.
            aValue = replaceStringTags(aRequest, aValue);
        }

        // parse enums
        AbstractSettingValue val = aSetting.getType().getInstance();

        // For the enum settings the text is an index into the enum's declaration order, e.g. "2"
        // selects values()[2]. A non-number or an out-of-range index throws, is caught below and
        // returns null.
        try {
            if (aSetting == ESetting.VideoQualityMobile || aSetting == ESetting.VideoQualityWifi) {
                // The chosen level is stored after mapToActive, not as indexed.
                val.assign(EVideoQualityLevel.values()[Integer.parseInt(aValue)].mapToActive());

            } else if (aSetting == ESetting.RingbackTone) {
                val.assign(ERingbackToneType.values()[Integer.parseInt(aValue)]);

            } else if (aSetting == ESetting.LdapSearchScope) {
                val.assign(ELdapSearchScope.values()[Integer.parseInt(aValue)]);

            } else if (aSetting == ESetting.LogoutWhenChargingTimeInterval) {
                int value = Integer.parseInt(aValue);
                // Clamps the interval to 0..3600, e.g. 5000 becomes 3600 and -5 becomes 0.
                if (value > 3600) {
                    value = 3600;
                } else if (value < 0) {
                    value = 0;
                }
                val.assign(value);

            } else if (aSetting == ESetting.CallRecordingEnabled || aSetting == ESetting.VerifyHttpsCert) {
                // These two settings store the negation of the provisioned boolean, so "true" is
                // stored as false. Text that is not a valid boolean returns null.
                Variant variant = new Variant(Variant.EVariantType.eBoolean, aValue);
                if (variant.isValid())
                    val.assign(!variant.getBoolean());
                else {
                    Log.w(TAG, "parse() - invalid value for setting " + aSetting.name() + ": " + aValue);
                    return null;
                }
            } else if ((aSetting == ESetting.DeviceVendorAllowList) ||
                    (aSetting == ESetting.DeviceVendorForbidList) ||
                    (aSetting == ESetting.DeviceModelAllowList) ||
                    (aSetting == ESetting.DeviceModelForbidList)) {
                // an empty list value is stored as an empty array
                if (aValue.isEmpty()) {
                    String[] settingValue = {};
                    val.assign(settingValue);
                } else {
                    // Only the whole string is trimmed before splitting on commas, e.g. " a,b "
                    // gives {"a","b"}.
                    val.assign(aValue.trim().split(","));
                }
            } else {
                // Every other setting leaves converting the text to the value type's assign, and
                // anything it throws also ends in null.
                val.assign(aValue);
            }
        } catch (Exception ex) {
            Log.w(TAG, "parse() - invalid value for setting " + aSetting.name() + ": " + aValue + ", exception: " + ex);
            return null;
        }

        return val;
    }

    /**
     * Same flow as the global overload, but with the enum and format mappings of account settings.
     */
    public static AbstractSettingValue parse(ProvisioningRequest aRequest, EAccountSetting aSetting, String aValue) {
        // replace tags
        if (aSetting.getType().getBaseType() == SettingType.EBaseType.STR) {
            aValue = replaceStringTags(aRequest, aValue);
        }

        // parse enums
        AbstractSettingValue val = aSetting.getType().getInstance();

        try {
            if (aSetting == EAccountSetting.DtmfType) {
                val.assign(EDtmfType.values()[Integer.parseInt(aValue)]);
            } else if (aSetting == EAccountSetting.SipTransport) {
                val.assign(ESipTransportType.values()[Integer.parseInt(aValue)]);
            } else if (aSetting == EAccountSetting.EncryptAudio) {
                val.assign(EEncryptAudio.values()[Integer.parseInt(aValue)]);
            } else if (aSetting == EAccountSetting.PrackMode) {
                val.assign(EPrackMode.values()[Integer.parseInt(aValue)]);
            } else if (aSetting == EAccountSetting.TsmTransportAcc) {
                // This enum is offset by one from the provisioned code, e.g. "0" selects
                // values()[1]. Valid codes therefore run from -1 to values().length - 2.
                val.assign(ETsmTransportType.values()[Integer.parseInt(aValue) + 1]);
            } else if (aSetting == EAccountSetting.TscfMediaTransportAcc) {
                val.assign(ETscfSocketTransportType.values()[Integer.parseInt(aValue)]);
            } else if (aSetting == EAccountSetting.AutoAcceptSubscriptionRequests) {
                val.assign(EAutoAcceptRequestType.values()[Integer.parseInt(aValue)]);
            } else if (aSetting == EAccountSetting.SSlTransport) {
                // Uses the SDK code mapping rather than declaration order. An unknown code (null)
                // or a deprecated type rejects the value with null.
                ESslTransportType ssl = ESslTransportType.mapSdkValue(Integer.parseInt(aValue));
                if (null == ssl || ssl.isDeprecated()) {
                    Log.w(TAG, "parse() - deprecated value for account setting " + aSetting.name() + ": " + aValue);
                    return null;
                }
                val.assign(ESslTransportType.mapSdkValue(Integer.parseInt(aValue)));
            } else if ((aSetting == EAccountSetting.IpVersionTypeWifi) || (aSetting == EAccountSetting.IpVersionTypeMobile)) {
                // provisioning values 0 and 1 are swapped relative to the enum order
                if (Integer.parseInt(aValue) == 0) {
                    val.assign(EIpVersionType.values()[1]);
                } else {
                    // map value of provisioning to enum
                    if (Integer.parseInt(aValue) == 1) {
                        val.assign(EIpVersionType.values()[0]);
                    } else {
                        // Codes from 2 up index the enum directly, e.g. "2" stores values()[2],
                        // while "0" stores values()[1] and "1" stores values()[0].
                        val.assign(EIpVersionType.values()[Integer.parseInt(aValue)]);
                    }
                }
            } else if ((aSetting == EAccountSetting.MTLSClientCertificatePEM) || (aSetting == EAccountSetting.MTLSClientPrivateKeyPEM)) {
                // Restore line breaks in PEM content supplied as a single string
                aValue = aValue.replace("\\n","\n");
                // Restore line breaks around the "---" header and footer markers
                aValue = aValue.replace("--- ","---\n");
                // Together with the line above, "-----BEGIN X----- ABC -----END X-----" becomes
                // three lines: the header, ABC and the footer.
                aValue = aValue.replace(" ---","\n---");
                val.assign(aValue);
            } else if (aSetting == EAccountSetting.PublicPushMode) {
                val.assign(EPublicPushType.values()[(Integer.parseInt(aValue))]);
            } else {
                val.assign(aValue);
            }
        } catch (Exception ex) {
            Log.w(TAG, "parse() - invalid value for account setting " + aSetting.name() + ": " + aValue + ", exception: " + ex);
            return null;
        }
        
        return val;
    }

    /**
     * String.replace swaps every literal occurrence, not a pattern, so a value holding a tag twice
     * has both replaced. A value with neither tag comes back unchanged.
     */
    private static String replaceStringTags(ProvisioningRequest aRequest, String aValue) {
        String value = aValue.replace(LOGIN_USERNAME_TAG, aRequest.getUsername());
        value = value.replace(LOGIN_PASSWORD_TAG, aRequest.getPassword());
        return value;
    }

    /**
     * Unlike getElementsByTagName, which searches all descendants, this walks only the direct
     * children. It matches the node name exactly and case-sensitively and skips text and comment
     * nodes. The result is in document order, or an empty list when none match.
     */
    public static List<Element> getChildrenByTagName(Element parent, String name) {
        List<Element> nodeList = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                nodeList.add((Element) child);
            }
        }
        return nodeList;
    }

    /**
     * Overlays the fixed visibility map for the given user type on the stored GuiVisibilities
     * setting, then sets the visibility of the IM and presence category on the provisioned SIP
     * template. The None type changes nothing.
     */
    public static void applyBriaXUserTypeVisibilities(EBriaXUserType aUserType, ISettings<ESetting> aSettingsController, AccountTemplatesProvider aAccTControllerBackup) {
        if (aUserType == EBriaXUserType.None)
            return;

        Map<EGuiElement, EGuiVisibility> visMap = ProvisioningMaps.getBriaXUserTypeVisibilities(aUserType);

        @SuppressWarnings("unchecked")
        Map<EGuiElement, EGuiVisibility> currentVisMap = (Map<EGuiElement, EGuiVisibility>) aSettingsController.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);

        // Entries from the user-type map overwrite matching keys, and GUI elements it does not
        // mention keep their current visibility.
        for (Map.Entry<EGuiElement, EGuiVisibility> entry : visMap.entrySet()) {
            currentVisMap.put(entry.getKey(), entry.getValue());
        }

        aSettingsController.set(ESetting.GuiVisibilities, currentVisMap);

        EGuiVisibility sipVisibility = EGuiVisibility.Enabled;
        // Managed users get the IM and presence category hidden on the SIP template, and every
        // other non-None type gets it enabled.
        if (aUserType == EBriaXUserType.Managed)
            sipVisibility = EGuiVisibility.Hidden;
        aAccTControllerBackup.getProvisionedTemplate(EAccountType.Sip).setVisibility(EGuiElement.ImAndPresenceCateg, sipVisibility);
        // Saving comes after the visibility change, so the saved templates include it.
        aAccTControllerBackup.saveTemplates();

    }

}

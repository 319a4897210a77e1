/*
 * Checks the account templates provider held by the settings. Each account type has a generic
 * template of that type. A provisioned template for a type is built once and handed back as the
 * same object. A template added to the provider survives destroying the settings and reading the
 * preferences again, with its domain and one GUI element's visibility intact.
 */
package com.lanvino.common.controller.settings.acctemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account templates kept in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class AccountTemplatesProviderTest {

    @Test
    public void genericTemplatePerTypeProvisionedFromGenericAndAddedOnesAreStored() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        AccountTemplatesProvider provider = settings.getAccountTemplatesProvider();
        // Each EAccountType value must map to a generic template that reports that same type.
        for (EAccountType type : EAccountType.values()) {
            assertEquals(type, provider.getGenericTemplate(type).getAccountType());
        }
        // The Generic list holds exactly three templates.
        assertEquals(3, provider.getAccountTemplates(EAccTemplateType.Generic).size());

        AccountTemplate provisioned = provider.getProvisionedTemplate(EAccountType.Xmpp);
        assertEquals(EAccountType.Xmpp, provisioned.getAccountType());
        assertEquals(EAccTemplateType.Provisioned, provisioned.getTemplateType());
        // A second call returns the very same object, so the changes made to it below are the ones
        // addAccountTemplate stores.
        assertSame(provisioned, provider.getProvisionedTemplate(EAccountType.Xmpp));

        provisioned.set(EAccountSetting.Domain, "example.com");
        // Setting the first GUI element to Hidden gives the reload a non-default visibility to
        // check.
        provisioned.setVisibility(EGuiElement.values()[0], EGuiVisibility.Hidden);
        // Adding the template is what stores its domain and visibility for the reload below.
        provider.addAccountTemplate(provisioned);

        // read afresh from the preferences
        settings.destroy();
        // After destroy, Settings.get builds a new instance that holds only what the preferences
        // kept.
        List<AccountTemplate> stored = Settings.get(RuntimeEnvironment.getApplication())
                .getAccountTemplatesProvider().getAccountTemplates(EAccTemplateType.Provisioned);
        // Exactly one provisioned template was stored, the Xmpp one added above.
        assertEquals(1, stored.size());
        assertEquals(EAccountType.Xmpp, stored.get(0).getAccountType());
        assertEquals("example.com", stored.get(0).getStr(EAccountSetting.Domain));
        assertEquals(EGuiVisibility.Hidden, stored.get(0).getVisibility(EGuiElement.values()[0]));
    }
}

/*
 * Checks how an AccountTemplate's NAT traversal strategy drives its six STUN, TURN and ICE
 * switches for wifi and mobile. Each strategy turns on its own pair and turns the other four off.
 * This holds whether the strategy is set with setNatTraversalStrategy or written as text and then
 * reconciled by ensureNatTraversalStrategyIsConsistent.
 */
package com.lanvino.common.controller.settings.branding;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings a new account starts from. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class AccountTemplateTest {

    /**
     * The order matters: switches() reads in this order, so each expected list is STUN wifi and
     * mobile, then TURN, then ICE.
     */
    private static final List<EAccountSetting> SWITCHES = Arrays.asList(
            EAccountSetting.UseStunWifi, EAccountSetting.UseStunMobile, EAccountSetting.UseTurnWifi,
            EAccountSetting.UseTurnMobile, EAccountSetting.UseIceWifi, EAccountSetting.UseIceMobile);

    /**
     * Reads the six switches in SWITCHES order into a list, so one assertion can compare the whole
     * state.
     */
    private static List<Boolean> switches(AccountTemplate t) {
        Boolean[] res = new Boolean[SWITCHES.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = t.getBool(SWITCHES.get(i));
        }
        return Arrays.asList(res);
    }

    @Test
    public void natTraversalStrategyTurnsOnOnlyItsOwnSwitches() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        AccountTemplate t = new AccountTemplate("t");
        // A new template starts with strategy None and account type Sip.
        assertEquals(ENatTravStrategy.None, t.getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class));
        assertEquals(EAccountType.Sip, t.getAccountType()); // the default

        t.setNatTraversalStrategy(ENatTravStrategy.Turn, settings);
        // Turn sets only the two TURN entries, third and fourth, to true.
        assertEquals(Arrays.asList(false, false, true, true, false, false), switches(t));
        t.set(EAccountSetting.NatTraversalStrategy, "Stun");
        // The strategy was written only as the text "Stun"; this call brings the switches in line,
        // turning the STUN pair on and the TURN pair off.
        t.ensureNatTraversalStrategyIsConsistent(settings);
        assertEquals(Arrays.asList(true, true, false, false, false, false), switches(t));
        t.setNatTraversalStrategy(ENatTravStrategy.Ice, settings);
        assertEquals(Arrays.asList(false, false, false, false, true, true), switches(t));
        t.setNatTraversalStrategy(ENatTravStrategy.None, settings);
        // None leaves all six switches off.
        assertEquals(Arrays.asList(false, false, false, false, false, false), switches(t));
    }
}

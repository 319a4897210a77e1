package com.lanvino.voip;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.ui.wizard.WizardActivity;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * From a fresh install the program starts as Android starts it (the manifest's Application, then
 * its launcher activity, the splash, which starts the service and goes on when the controllers are
 * ready) and reaches the first screen that the routing picks: the wizard's first page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aFreshInstallStartsIntoTheWizard() throws Exception {
        AbstractActivity activity = StartProgram.toFirstScreen(RuntimeEnvironment.getApplication(), 30_000);
        assertTrue(activity instanceof WizardActivity);
        // nothing is granted yet: the wizard asks for the phone state first
        assertTrue(StartProgram.shownScreens(activity).contains(EWizardScreenList.PHONE_STATE));
    }
}

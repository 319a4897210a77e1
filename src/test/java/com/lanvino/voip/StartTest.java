package com.lanvino.voip;

import android.Manifest;

import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.ActivityResolverTest;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.wizard.WizardActivity;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program starts as Android starts it (the manifest's Application, then its launcher activity,
 * the splash, which starts the service and goes on when the controllers are ready) and reaches the
 * first screen that the routing picks.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // the controllers' state and BriaGraph's settings outlive the test
        ActivityResolverTest.RunningService.running(false);
        ControllerAndSipStackInitializer.controllersCreated = false;
        BriaGraph.INSTANCE.getSettings().set(ESetting.WizardBackdoor, false);
    }

    @Test
    public void aFreshInstallStartsIntoTheWizard() throws Exception {
        AbstractActivity activity = StartProgram.toFirstScreen(RuntimeEnvironment.getApplication(), 30_000);
        assertTrue(activity instanceof WizardActivity);
        // nothing is granted yet: the wizard asks for the phone state first
        assertTrue(StartProgram.shownScreens(activity).contains(EWizardScreenList.PHONE_STATE));
    }

    @Test
    public void onceTheWizardIsDoneTheProgramStartsIntoTheDialer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BriaGraph.INSTANCE.getSettings().set(ESetting.WizardBackdoor, true);
        AbstractActivity activity = StartProgram.toFirstScreen(RuntimeEnvironment.getApplication(), 30_000);
        assertTrue(activity instanceof MainActivity);
        assertTrue(StartProgram.shownScreens(activity).contains(EMainScreenList.DIALER));
    }
}

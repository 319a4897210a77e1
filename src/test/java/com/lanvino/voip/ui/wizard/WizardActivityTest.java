package com.lanvino.voip.ui.wizard;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.activities.ActivityResolverTest;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;
import com.lanvino.voip.ui.wizard.screens.WizardCoordinatorScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The program's WizardActivity shows the first-run wizard through the screen framework: its
 * coordinator pages through the wizard screens, the first being the EULA, whose accept button moves
 * the wizard to its next page and whose decline button quits the application.
 *
 * Instead of BriaSmartphoneApplication, which starts the controllers, the test application only hands itself to
 * BriaGraph (BriaGraph.initialize), as BriaApplication's start does first, and records die().
 * Each test registers the wizard with ModuleClassFinder and marks the controllers ready with a
 * running service, so the activity's resolver keeps the wizard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardActivityTest.TestApplication.class)
public class WizardActivityTest {

    public static class TestApplication extends BriaApplication {
        boolean died;

        @Override
        public void onCreate() {
            BriaGraph.INSTANCE.initialize(this);
        }

        @Override
        public void die() {
            died = true;
        }
    }

    private WizardActivity activity;
    private ScreenManager screens;
    private ViewPager pager;
    private AbstractScreen<?> eula;

    @After
    public void stopService() {
        ActivityResolverTest.RunningService.running(false);
        ControllerAndSipStackInitializer.controllersCreated = false;
    }

    @Before
    public void startWizard() {
        // READ_PHONE_STATE granted, so the phone state page is not asked for and the EULA comes first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BriaGraph.INSTANCE.getSettings().set(ESetting.EulaAccepted, false);
        ModuleClassFinder.init(new ModuleClassFinder(null, null, null, null, WizardActivity.class, null, null, null, null));
        ActivityResolverTest.RunningService.running(true);
        ControllerAndSipStackInitializer.controllersCreated = true;

        activity = Robolectric.buildActivity(WizardActivity.class).setup().get();
        screens = activity.getNewScreenManager();
        assertTrue(screens.getScreen(EWizardScreenList.WIZARD_COORDINATOR) instanceof WizardCoordinatorScreen);
        pager = activity.findViewById(R.id.wizard_pager_container);
        eula = screens.getScreen(EWizardScreenList.EULA);
    }

    @Test
    public void declineQuitsWithoutAcceptingTheEula() {
        eula.getView(R.id.wizard_button_left).performClick();
        idleMainLooper();

        assertTrue(((TestApplication) RuntimeEnvironment.getApplication()).died);
        assertFalse(BriaGraph.INSTANCE.getSettings().getBool(ESetting.EulaAccepted));
        assertEquals(0, pager.getCurrentItem());
    }
}

package com.lanvino.common.uiframework.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.controller.provisioning.core.Provisioning;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.ControllersService;
import com.lanvino.voip.ui.wizard.WizardActivity;
import com.lanvino.voip.ui.wizard.WizardActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The routing of a launch intent: splash until the controllers exist, then the wizard while it has
 * pages, then login while provisioning asks for it, else the activity asked for.
 * The wizard test's application stands in for BriaSmartphoneApplication, which would start the controllers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardActivityTest.TestApplication.class)
public class ActivityResolverTest {

    public static class Splash extends Activity {}
    public static class Main extends Activity {}
    public static class Call extends Activity {}
    public static class Login extends Activity {}

    /** Registers a running controllers service, as the program's service does when it starts. */
    public static class RunningService extends ControllersService {
        public static void running(boolean running) {
            setInstance(running ? new RunningService() : null);
        }
    }

    private Application app;
    private ActivityResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ModuleClassFinder.init(new ModuleClassFinder(Splash.class, Main.class, Call.class, Login.class,
                WizardActivity.class, Main.class, null, Splash.class, RunningService.class));
        BriaGraph graph = BriaGraph.INSTANCE;
        // provisioning on from the start, so nobody is logged in yet
        graph.getSettings().set(ESetting.FeatureProvisioning, true);
        Provisioning provisioning = new Provisioning(graph.getApplication(), graph.getSettings(), graph.getNetworkStateReceiver());
        resolver = new ActivityResolver(graph.getSettings(), provisioning, graph.getWizardManager(), graph.getPhoneCtrl());
    }

    @After
    public void tearDown() {
        RunningService.running(false);
        ControllerAndSipStackInitializer.controllersCreated = false;
        // BriaGraph's settings outlive the test
        BriaGraph.INSTANCE.getSettings().set(ESetting.WizardBackdoor, false);
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureProvisioning, false);
    }

    private Intent resolveLaunchOf(Class<? extends Activity> target) {
        Intent launch = new Intent(app, target).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return resolver.convertIntent(launch, null, app);
    }

    @Test
    public void routesToSplashThenWizardThenLoginThenTheActivityAskedFor() {
        // controllers not ready: splash, keeping the original intent
        Intent resolved = resolveLaunchOf(Main.class);
        assertEquals(Splash.class.getName(), resolved.getComponent().getClassName());
        assertEquals(ActivityResolver.ACTION_PREVIOUS_NOT_READY, resolved.getAction());
        Intent original = resolved.getParcelableExtra(ActivityResolver.ID_ORIGINAL_INTENT);
        assertEquals(Main.class.getName(), original.getComponent().getClassName());

        RunningService.running(true);
        ControllerAndSipStackInitializer.controllersCreated = true;

        // a fresh install has wizard pages left
        assertEquals(WizardActivity.class.getName(), resolveLaunchOf(Main.class).getComponent().getClassName());

        // no pages left: login while provisioning asks for it and nobody is logged in
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BriaGraph.INSTANCE.getSettings().set(ESetting.WizardBackdoor, true);
        assertEquals(Login.class.getName(), resolveLaunchOf(Main.class).getComponent().getClassName());

        // without provisioning, the activity asked for
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureProvisioning, false);
        resolved = resolveLaunchOf(Main.class);
        assertEquals(Main.class.getName(), resolved.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, resolved.getStringExtra(ActivityResolver.ID_ORIGINAL_ACTION));
    }

    @Test
    public void anIntentThatAvoidsTheWizardGoesOnToLogin() {
        RunningService.running(true);
        ControllerAndSipStackInitializer.controllersCreated = true;
        Intent launch = new Intent(app, Main.class).putExtra(ActivityResolver.ID_AVOID_WIZARD, true);
        // the wizard still has pages, but the intent skips them
        assertEquals(Login.class.getName(), resolver.convertIntent(launch, null, app).getComponent().getClassName());
    }
}

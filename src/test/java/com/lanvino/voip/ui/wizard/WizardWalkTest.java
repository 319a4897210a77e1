/*
 * Walks the first-run wizard from a fresh start through its screen framework until the activity
 * finishes, then checks the order of the pages seen and that the program next opens MainActivity.
 * The page method reads the single visible wizard screen besides the coordinator. The click method
 * checks that a button has a label, clicks it and lets the looper settle, and grantRequested
 * answers the latest permission request with grants. A second test installs a package under the
 * Play store's name, which puts the subscription pages first, and checks that the subscription
 * page answers unpaid and stays. tearDown puts two static flags back to false after each test.
 */
package com.lanvino.voip.ui.wizard;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.ActivityResolverTest;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From a fresh install the program starts into the wizard, which walks through every page it
 * lists to the main screen; with the store on the device, its subscription page answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardWalkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ActivityResolverTest.RunningService.running(false);
        ControllerAndSipStackInitializer.controllersCreated = false;
    }

    /** The wizard's page that its pager shows. */
    private static IScreenEnum page(AbstractActivity wizard) {
        // The coordinator is dropped; if not exactly one page is left, such as two pages in the
        // middle of a change, the assertion message lists the set.
        Set<IScreenEnum> shown = new HashSet<>(wizard.getNewScreenManager().getCoordinator().getVisibleScreens());
        shown.remove(EWizardScreenList.WIZARD_COORDINATOR);
        assertEquals(shown.toString(), 1, shown.size());
        return shown.iterator().next();
    }

    private static void click(AbstractActivity wizard, IScreenEnum page, int button) {
        AbstractScreen<?> screen = wizard.getNewScreenManager().getScreen(page);
        // A blank button label fails here, before the click.
        assertFalse(((TextView) screen.getView(button)).getText().toString().isEmpty());
        screen.getView(button).performClick();
        settle();
    }

    /** Lets the looper run the pager's page change to its end. */
    private static void settle() {
        // Advancing the main looper's clock by one second runs the tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Grants what the page asked for, as the system's dialog would on the user's yes. */
    private static void grantRequested(AbstractActivity wizard) {
        ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        // Granting on the application first makes later permission checks pass; the callback then
        // gets PERMISSION_GRANTED for each requested permission, in the request's order.
        shadowOf(wizard.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        settle();
    }

    @Test
    public void theWizardWalksThroughEveryPageToTheMainScreen() throws Exception {
        AbstractActivity wizard = StartProgram.toFirstScreen(app, 60_000);
        List<IScreenEnum> walked = new ArrayList<>();
        while (!wizard.isFinishing()) {
            IScreenEnum page = page(wizard);
            walked.add(page);
            StartProgram.screenshot(wizard, "wizard-" + page);
            // The two permission pages take the right button and then a grant; call head and
            // location services take the left button, what's new takes its own next button, and
            // any other page takes the right button.
            if (page == EWizardScreenList.PHONE_STATE || page == EWizardScreenList.MICROPHONE_PERMISSION) {
                click(wizard, page, R.id.wizard_button_right);
                grantRequested(wizard);
            } else if (page == EWizardScreenList.CALL_HEAD || page == EWizardScreenList.LOCATION_SERVICES) {
                click(wizard, page, R.id.wizard_button_left);
            } else if (page == EWizardScreenList.WHATS_NEW) {
                click(wizard, page, R.id.whats_new_next);
            } else {
                click(wizard, page, R.id.wizard_button_right);
            }
            // Waiting for the page to change keeps the loop from clicking the same page twice.
            StartProgram.runUntil(() -> wizard.isFinishing() || page(wizard) != page);
        }
        // In this walk the phone state page comes before the EULA.
        assertEquals(Arrays.asList(EWizardScreenList.PHONE_STATE, EWizardScreenList.EULA, EWizardScreenList.CALL_HEAD,
                EWizardScreenList.MICROPHONE_PERMISSION, EWizardScreenList.LOCATION_SERVICES, EWizardScreenList.WHATS_NEW), walked);
        // startNext is expected to return the activity started after the wizard finished.
        assertTrue(StartProgram.startNext(app) instanceof MainActivity);
    }

    @Test
    public void withTheStoreTheSubscriptionPageAnswersUnpaid() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        AbstractActivity wizard = StartProgram.toFirstScreen(app, 60_000);
        assertEquals(EWizardScreenList.SUBSCRIPTION_PHONE_STATE, page(wizard));
        click(wizard, EWizardScreenList.SUBSCRIPTION_PHONE_STATE, R.id.wizard_button_right);
        grantRequested(wizard);
        StartProgram.runUntil(() -> page(wizard) == EWizardScreenList.SUBSCRIPTION_INTRO);
        StartProgram.screenshot(wizard, "wizard-SUBSCRIPTION_INTRO");
        click(wizard, EWizardScreenList.SUBSCRIPTION_INTRO, R.id.subscription_next);
        // No wait is needed here, because click already settled the looper.
        assertEquals(EWizardScreenList.SUBSCRIPTION, page(wizard));

        // The right button here does not move the wizard on: the page stays and the activity keeps
        // running.
        click(wizard, EWizardScreenList.SUBSCRIPTION, R.id.wizard_button_right);

        AbstractScreen<?> subscription = wizard.getNewScreenManager().getScreen(EWizardScreenList.SUBSCRIPTION);
        assertEquals(wizard.getString(R.string.tSubscriptionNotPaid), ((TextView) subscription.getView(R.id.wizard_desc)).getText().toString());
        StartProgram.screenshot(wizard, "wizard-SUBSCRIPTION");
        assertEquals(EWizardScreenList.SUBSCRIPTION, page(wizard));
        assertFalse(wizard.isFinishing());
    }
}

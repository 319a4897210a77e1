package com.lanvino.voip.ui.wizard;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The first wizard page (EULA) shown through the screen framework: its views are injected and its
 * buttons' clicks reach the screen, which moves the wizard on or quits it.
 *
 * WizardActivity cannot run yet: its coordinator's presenter needs WizardManager, which needs
 * AinaPttVoiceResponderAdapter (left out). So an activity of the framework hosts a small
 * coordinator that shows EWizardScreenList.EULA and records where the wizard is sent.
 * BriaSmartphoneApplication is not in the build yet either: the test application only hands
 * itself to BriaGraph (BriaGraph.initialize), as BriaApplication's start does first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardEulaScreenTest.TestApplication.class)
public class WizardEulaScreenTest {

    public static class TestApplication extends BriaApplication {
        @Override
        public void onCreate() {
            BriaGraph.INSTANCE.initialize(this);
        }
    }

    enum TestScreens implements IScreenEnum {
        COORDINATOR;

        @Override
        public Class<? extends AbstractScreen> getScreenClass() {
            return TestCoordinator.class;
        }

        @Override
        public IScreenEnum getParent() {
            return null;
        }

        @Override
        public IScreenSetEnum getScreenSet() {
            return DefaultScreenSet.NONE;
        }
    }

    public static class TestActivity extends AbstractActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public IScreenBranding getScreenBranding() {
            return screen -> screen;
        }

        @Override
        protected IScreenEnum determineCoordinatorDescriptor() {
            return TestScreens.COORDINATOR;
        }

        @Override
        public int getLayoutResourceId() {
            return R.layout.activity_layout_wrapper_v2;
        }
    }

    public static class TestPresenter extends AbstractPresenter {
    }

    /** Shows the EULA page in its view and records the wizard's moves. */
    @Layout(R.layout.activity_layout_wrapper_v2)
    public static class TestCoordinator extends AbstractScreen<TestPresenter> implements ICoordinator, INavigationFlow {
        final List<IScreenEnum> moves = new ArrayList<>();

        @Override
        public Class<? extends TestPresenter> getPresenterClass() {
            return TestPresenter.class;
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            mScreenManager.synchronousShow(EWizardScreenList.EULA, (ViewGroup) getView(), null, null);
        }

        @Override
        public NavigationProxy flow() {
            return new NavigationProxy(this);
        }

        @Override
        public NavigationProxy flow(Bundle bundle) {
            return flow().withBundle(bundle);
        }

        @Override
        public INavigationFlow flow2() {
            return this;
        }

        @Override
        public AbstractIntentHandler getIntentHandler() {
            return null;
        }

        @Override
        public Set<IScreenEnum> getVisibleScreens() {
            return Collections.singleton(EWizardScreenList.EULA);
        }

        @Override
        public void goTo(IScreenEnum screen, Bundle params) {
            moves.add(screen);
        }

        @Override
        public void goToReplaceTop(IScreenEnum screen, Bundle params) {
            moves.add(screen);
        }

        @Override
        public boolean goBack(Bundle params) {
            return false;
        }

        @Override
        public boolean goUp(Bundle params) {
            return false;
        }
    }

    @Test
    public void eulaIsShownAndAcceptMovesTheWizardOn() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        BriaGraph.INSTANCE.getSettings().set(ESetting.EulaAccepted, false);

        AbstractScreen<?> eula = activity.getNewScreenManager().getScreen(EWizardScreenList.EULA);
        assertTrue(eula instanceof EulaScreen);
        assertEquals(AbstractScreen.EScreenState.RESUMED, eula.getState());

        // injected views: the accept button is the one in the activity, with the presenter's label
        View accept = activity.findViewById(R.id.wizard_button_right);
        assertSame(accept, eula.getView(R.id.wizard_button_right));
        assertEquals(activity.getString(R.string.tAccept), ((TextView) accept).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.wizard_desc)).getText().toString().isEmpty());

        accept.performClick();

        TestCoordinator coordinator = (TestCoordinator) activity.getNewScreenManager().getScreen(TestScreens.COORDINATOR);
        assertEquals(Collections.singletonList(EWizardScreenList.PAGE_NEXT), coordinator.moves);
        assertTrue(BriaGraph.INSTANCE.getSettings().getBool(ESetting.EulaAccepted));
        assertFalse(activity.findViewById(R.id.wizard_button_left).isClickable());
    }

    @Test
    public void declineQuitsWithoutAcceptingTheEula() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        BriaGraph.INSTANCE.getSettings().set(ESetting.EulaAccepted, false);

        activity.findViewById(R.id.wizard_button_left).performClick();

        TestCoordinator coordinator = (TestCoordinator) activity.getNewScreenManager().getScreen(TestScreens.COORDINATOR);
        assertEquals(Collections.singletonList(EWizardScreenList.PAGE_KILL), coordinator.moves);
        assertFalse(BriaGraph.INSTANCE.getSettings().getBool(ESetting.EulaAccepted));
    }
}

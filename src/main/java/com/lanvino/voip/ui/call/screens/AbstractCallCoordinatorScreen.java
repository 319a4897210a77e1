package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;

/**
 * Base of the call activity's coordinators: a call screen (view properties, video surfaces, call
 * actions) that also navigates. Navigation shows the target screen as the active one; back and up
 * return to its parent.
 */
public abstract class AbstractCallCoordinatorScreen<Presenter extends AbstractCallPresenter> extends AbstractCallScreen<Presenter>
        implements ICoordinator, INavigationFlow {

    /**
     * The screen shown in the coordinator's main area, or null.
     */
    public abstract IScreenEnum getActiveScreen();

    public abstract void setActiveScreen(IScreenEnum screenDescriptor);

    /**
     * When no call is left (and no collaboration overlay keeps the screen), the call activity
     * closes, and the in-call dial pads' presenters go with it, so the next call's pads start empty.
     */
    @Override
    public void onPresenterEvent(PresenterEvent event) {
        super.onPresenterEvent(event);
        if (event.getType() == AbstractCallPresenter.Events.NO_CALLS) {
            for (IScreenEnum pad : new IScreenEnum[]{ECallScreenList.DIALER_DTMF, ECallScreenList.ADD_CALL, ECallScreenList.TRANSFER_CALL}) {
                BriaGraph.INSTANCE.getPresenterManager().destroyPresenter(pad);
            }
            getActivity().finishAndRemoveTask();
        }
    }

    @Override
    public boolean onBackPressed(boolean willGoToParent) {
        return goBack(null);
    }

    @Override
    public void goTo(IScreenEnum screen, Bundle params) {
        setActiveScreen(getScreenManager().getScreenBranding().brand(screen));
    }

    @Override
    public void goToReplaceTop(IScreenEnum screen, Bundle params) {
        goTo(screen, params);
    }

    /**
     * The active screen gets back first; if it does not take it, a screen with a parent is
     * replaced by its parent.
     */
    @Override
    public boolean goBack(Bundle params) {
        IScreenEnum active = getActiveScreen();
        if (active == null) {
            return false;
        }
        AbstractScreen screen = getScreenManager().getScreen(active);
        if (screen != null && screen.onBackPressed(active.getParent() != null)) {
            return true;
        }
        return goUp(params);
    }

    @Override
    public boolean goUp(Bundle params) {
        IScreenEnum active = getActiveScreen();
        if (active == null || active.getParent() == null) {
            return false;
        }
        goTo(active.getParent(), params);
        return true;
    }
}

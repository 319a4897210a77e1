package com.lanvino.voip.ui.login.coordinator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;

/**
 * Decides what the login coordinator shows: the usage-mode question, onboarding, the login screen
 * or progress, and, once logged in, the main activity. It also takes conference join links that
 * arrive before login.
 */
public class LoginCoordinatorPresenter extends AbstractPresenter implements IProvisioningObserver {

    public enum LoginCoordinatorEvents implements IPresenterEventTypeEnum {
        TRANSITION_TO_NEXT_SCREEN,
        DISPLAY_PROGRESS,
        PROMPT_FOR_CREDENTIALS,
        PROMPT_FOR_USAGE_MODE,
        REQUEST_VCCS_PROMPT,
        DISPLAY_NAME_DIALOG,
        TRIGGER_ONBOARDING,
        PIN_REQUIRED_DIALOG,
        SHOW_TOAST
    }

    /** The conference joined from a link asks for its PIN, or cannot be joined. */
    private final ICollaborationObserver mCollabObserver = new CollabObserverAdapter() {
        @Override
        public void onPinRequired() {
            firePresenterEvent(LoginCoordinatorEvents.PIN_REQUIRED_DIALOG);
        }

        @Override
        public void onCollabError(int reason) {
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, getString(reason));
        }
    };

    private IProvisioning getProvisioning() {
        return BriaGraph.INSTANCE.getProvisioning();
    }

    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    @Override
    protected void onSubscribe() {
        super.onSubscribe();
        getProvisioning().attachObserver(this);
        BriaGraph.INSTANCE.getCollaborationController().getObservable().attachWeakObserver(mCollabObserver);
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        getProvisioning().detachObserver(this);
        BriaGraph.INSTANCE.getCollaborationController().getObservable().detachObserver(mCollabObserver);
    }

    public boolean isLoggedIn() {
        return getProvisioning().getLoginState() == EProvisioningState.LoggedIn;
    }

    public boolean isLoggedOut() {
        return getProvisioning().getLoginState() == EProvisioningState.LoggedOut;
    }

    /**
     * Onboarding runs when an onboarding web page is configured.
     */
    public boolean isOnboardingFeature() {
        return !getSettings().getStr(ESetting.UrlToOnboardingWebPage).isEmpty();
    }

    /**
     * Tells the screen what to show for the current login state.
     */
    public void determineFlow() {
        if (isLoggedIn()) {
            firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN);
        } else if (getSettings().getBool(ESetting.FeatureProvisioningLoginOptions)) {
            firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_USAGE_MODE);
        } else if (isOnboardingFeature()) {
            firePresenterEvent(LoginCoordinatorEvents.TRIGGER_ONBOARDING, new Bundle());
        } else if (getProvisioning().getLoginState() == EProvisioningState.InProgress) {
            firePresenterEvent(LoginCoordinatorEvents.DISPLAY_PROGRESS);
        } else {
            firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS);
        }
    }

    /**
     * The user answered the usage-mode question: it is not asked again, and provisioning stays on
     * only when the user chose it.
     */
    public void handleProvisioningOptionsResponse(boolean useProvisioning) {
        getSettings().set(ESetting.FeatureProvisioningLoginOptions, false);
        getSettings().set(ESetting.FeatureProvisioning, useProvisioning);
    }

    public void skipProvisioning() {
        getProvisioning().skipLogin();
    }

    public boolean tryToJoinConference(Uri uri) {
        return tryToJoinConference(uri, false, false);
    }

    public boolean tryToJoinConference(Uri uri, boolean displayNameConfirmed) {
        return tryToJoinConference(uri, displayNameConfirmed, false);
    }

    /**
     * Takes a conference join link: the display name is confirmed first, then joining while
     * another conference is live, then the conference is joined.
     *
     * @return false when the uri is no join link
     */
    public boolean tryToJoinConference(Uri uri, boolean displayNameConfirmed, boolean anotherConferenceConfirmed) {
        if (uri == null || !getString(R.string.collaboration_scheme).equals(uri.getScheme())) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_VCCS_INTENT_URI", uri);
        if (!displayNameConfirmed) {
            firePresenterEvent(LoginCoordinatorEvents.DISPLAY_NAME_DIALOG, bundle);
        } else if (BriaGraph.INSTANCE.getCollaborationController().isConferenceLive() && !anotherConferenceConfirmed) {
            firePresenterEvent(LoginCoordinatorEvents.REQUEST_VCCS_PROMPT, bundle);
        } else {
            BriaGraph.INSTANCE.getCollaborationController().tryToJoinCollabConference(uri);
        }
        return true;
    }

    /**
     * @return true when the login flow consumed the intent: with onboarding, a link of the
     * onboarding page that logs the user in (join links go through tryToJoinConference).
     */
    public boolean handleIntent(Intent intent) {
        Uri uri = intent.getData();
        return uri != null && isOnboardingFeature()
                && BriaGraph.INSTANCE.getOnboardingModule().handleOnboardingUri(uri.toString());
    }

    public boolean hasActiveCall() {
        return BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0;
    }

    /**
     * Shuts the application down once the current call returns.
     */
    public void shutDown() {
        post(() -> ((BriaApplication) getContext().getApplicationContext()).die());
    }

    @Override
    public void onProvisioningStateChanged() {
        post(this::determineFlow);
    }

    /**
     * The login screen shows provisioning errors; with onboarding no login screen is shown, so the
     * error is told here. The flow stays where it is.
     */
    @Override
    public void onProvisioningError(ProvisioningError error) {
        if (isOnboardingFeature()) {
            String message = error.getMessage();
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST,
                    message == null || message.isEmpty() ? getString(R.string.tErrorContactingProvServer) : message);
        }
    }
}

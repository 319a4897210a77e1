/*
 * Drives the provisioning login screen: it reads branding and provisioning settings through
 * BriaGraph, checks the entered credentials, stores a profile and starts the login through
 * IProvisioning. As an attached provisioning observer it turns state changes and errors into
 * LoginScreenEvents for the view, and onSubscribe replays an earlier failure. It also picks among
 * the configured provisioning URLs and servers and can drop active calls before login. Login
 * button state goes out through a BehaviorSubject for biometric login, and Whispeak voice
 * enrollment and authentication sit alongside. onCreate must run before the server lists and
 * getActiveServerUrl are used.
 */
package com.lanvino.voip.ui.login.authentication;

import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.authentication.BiometricAuthentication;
import com.lanvino.common.authentication.whispeak.WhispeakAuthentication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EProvisioningServer;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.multiprofile.MultiProfileRepository;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LoginScreenPresenter extends AbstractPresenter implements IProvisioningObserver {

    /**
     * Replaces the entered URL in login when isCcsLogin is true.
     */
    private static final String CP_PROVISIONING_LOGIN_URL = "https://provisioning.example/login";

    /**
     * Element names passed to getVisibility and resolved through EGuiElement.getValue.
     */
    static final String PROVISIONING_REMEMBER_ME_VISIBILITY_KEY = "ProvRememberMe";
    static final String PROVISIONING_SERVER_URL_VISIBILITY_KEY = "ProvServerUrl";
    static final String PROVISIONING_PASSWORD_EYE_VISIBILITY_KEY = "ProvPasswordEye";
    static final String PROVISIONING_SKIP_VISIBILITY_KEY = "ProvSkipButton";
    static final String PROVISIONING_REGISTER_ACCOUNT_VISIBILITY_KEY = "ProvRegisterAcct";
    static final String PROVISIONING_FORGOT_USERNAME_VISIBILITY_KEY = "ForgotUsername";
    static final String PROVISIONING_FORGOT_PASSWORD_VISIBILITY_KEY = "ForgotPassword";

    /**
     * Filled lazily by getAvailableProvisioningUrls; selectProvisioningUrl indexes it, so that
     * method must have run first.
     */
    private String[] mUrls;
    /**
     * Configured server choices; onCreate may append Custom at the end.
     */
    private List<EProvisioningServer> mServers;
    /**
     * URL shown and edited by the user; starts from the trimmed setting and is returned by
     * getActiveServerUrl when the settings URL is not forced.
     */
    private String serverUrl;
    private MultiProfileRepository mMultiProfileRepository;
    /**
     * Set by dropCalls so the next isLoginPossible skips the on-call warning; login clears it once
     * validation passes.
     */
    private boolean mCallDroppedInProgress;

    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IProvisioning getProvisioning() {
        return BriaGraph.INSTANCE.getProvisioning();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    private GuiVisibilityStore getGuiVisibilityStore() {
        return BriaGraph.INSTANCE.getGuiVisibilityStore();
    }

    private BiometricAuthentication getBiometricAuthentication() {
        return BriaGraph.INSTANCE.getBiometricAuthentication();
    }

    /**
     * Starts as Normal and replays the latest state to each new subscriber.
     */
    private BehaviorSubject<LoginButtonState> mLoginButtonState = BehaviorSubject.createDefault(LoginButtonState.Normal);
    private boolean mJustLoggedOut;

    private WhispeakAuthentication whispeak;
    public LoginScreenPresenter() {
        whispeak = new WhispeakAuthentication(getContext());
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with detachObserver in onDestroy; from here on provisioning callbacks reach this
        // presenter.
        getProvisioning().attachObserver(this);
        mMultiProfileRepository = new MultiProfileRepository(getSettings());
        mServers = getSettings().getList(ESetting.ProvisioningServerSelection, EProvisioningServer.class);
        if (mServers != null && !mServers.isEmpty()
                && getGuiVisibilityStore().getGuiVisibility(EGuiElement.ProvServerUrl) == EGuiVisibility.Enabled) {
            // Custom is added only when real servers exist and the URL field is enabled, making it
            // the last entry, which getSelectedProvisioningServerPosition returns when no URL
            // matches.
            mServers.add(EProvisioningServer.Custom);
        }
        serverUrl = getSettings().getStr(ESetting.ProvisioningServerUrl).trim();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getProvisioning().detachObserver(this);
    }

    @Override
    protected void onSubscribe() {
        super.onSubscribe();
        // Replays a failed last request so a view that subscribes after the failure still gets the
        // error event.
        if(getProvisioning().getLastRequest() != null && getProvisioning().getLastRequest().getError().isError()) {
            onProvisioningError(getProvisioning().getLastRequest().getError());
        }
    }

    public EGuiVisibility getVisibility(String elementName) {
        EGuiElement value = EGuiElement.getValue(elementName);
        return getGuiVisibilityStore().getGuiVisibility(value);
    }

    String getAccountRegistrationUrl() {
        final String originalUrl = getSettings().getStr(ESetting.ProvisioningRegisterUrl).trim();
        // A setting ending in "?lang=${langCode}" under a French locale becomes "?lang=fr"; every
        // occurrence is replaced.
        return originalUrl.replace("${langCode}", Locale.getDefault().getLanguage());
    }

    String getForgottenUsernameUrl() {
        final String originalUrl = getSettings().getStr(ESetting.ProvisioningUsernameUrl).trim();
        return originalUrl.replace("${langCode}", Locale.getDefault().getLanguage());
    }

    String getForgottenPasswordUrl() {
        final String originalUrl = getSettings().getStr(ESetting.ProvisioningPasswordUrl).trim();
        return originalUrl.replace("${langCode}", Locale.getDefault().getLanguage());
    }

    String getSavedUsername() {
        return getSettings().getStr(ESetting.ProvisioningUsername);
    }

    String getSavedPassword() {
        return getSettings().getStr(ESetting.ProvisioningPassword);
    }

    boolean isRememberMeOn() {
        return getSettings().getBool(ESetting.ProvisioningRememberPassword);
    }

    String getVersionName() {
        return getString(R.string.tVersion) + " " + Utils.Build.getVersion(getContext());
    }

    boolean isTextBeingMasked() {
        return getSettings().getBool(ESetting.FeatureLoginTextMasking);
    }

    public void login(String url, String username, String password, boolean rememberPassword, boolean isCcsLogin) {
        // Returns without logging in; isLoginPossible has already fired the matching error event.
        if (!isLoginPossible(url, username, password)) return;

        // Cleared so a later attempt warns about active calls again unless dropCalls runs first.
        mCallDroppedInProgress = false;
        firePresenterEvent(LoginScreenEvents.SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE);
        // The stored login expiration is reset to 0 before each new login.
        getSettings().set(ESetting.ProvisioningLoginExpiration, 0);

        //if remember me is hidden but auto login is enabled, we still want to "remember me"
        if (getVisibility(PROVISIONING_REMEMBER_ME_VISIBILITY_KEY) == EGuiVisibility.Hidden
                && getSettings().getBool(ESetting.ProvisioningAutoLogin)) {
            rememberPassword = true;
        }

        // With provisioning-once enabled the credentials are always remembered, whatever the
        // checkbox says.
        if (getSettings().getBool(ESetting.FeatureProvisioningOnce)) {
            rememberPassword = true;
        }

        String urlToLogin =  isCcsLogin ? CP_PROVISIONING_LOGIN_URL : url;

        // The profile keeps the password only when remembering; otherwise null is stored, while
        // the login itself still uses the real password.
        saveProfileToSetting(urlToLogin, username, rememberPassword ? password : null, rememberPassword);
        getProvisioning().logIn(username, password, urlToLogin, rememberPassword, isCcsLogin);
    }

    boolean isFeatureStoredProfilesAvailable() {
        // Debug builds of the client config enable stored profiles even when the feature setting
        // is off.
        return getSettings().getBool(ESetting.FeatureStoredProfiles) || ClientConfig.get().isDebugMode();
    }

    public Observable<Integer> getLoginWithDifferentAccountVisibility() {
        // Emits one visibility per list emission: VISIBLE only when stored profiles are available
        // and at least one profile exists.
        return mMultiProfileRepository.getObservableList().map(list -> {
            if (!isFeatureStoredProfilesAvailable()) return View.GONE;
            if (!list.isEmpty()) return View.VISIBLE;
            return View.GONE;
        });
    }

    void saveProfileToSetting(String serverUrl, String username, String password, boolean rememberPassword) {
        if (!isFeatureStoredProfilesAvailable()) {
            return;
        }
        ProfileInfo profileInfo = new ProfileInfo();
        profileInfo.serverUrl = serverUrl;
        profileInfo.username = username;
        profileInfo.password = password;
        profileInfo.keepPassword = rememberPassword;
        mMultiProfileRepository.storeProfile(profileInfo);
    }

    String getActiveServerUrl() {
        // && binds tighter than ||, so the settings URL wins when the field is not enabled and no
        // server list is shown, or whenever a second URL is configured; otherwise the user-held
        // serverUrl is returned.
        if (ClientConfig.get().getGuiVisibility(EGuiElement.ProvServerUrl) != EGuiVisibility.Enabled
                && !showProvisioningServersSelection() || multiUrlProvisioningSetup()) {
            return getSettings().getStr(ESetting.ProvisioningServerUrl).trim();
        }
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Checks run in order and the first failure fires its event. Emptiness comes before
     * whitespace, so a password of spaces gives ERROR_INCORRECT_USERNAME_OR_PASSWORD, whereas a
     * URL of spaces gives ERROR_NO_URL because it is trimmed first.
     */
    private boolean isLoginPossible(String url, String username, String password) {
        if (url.trim().isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_URL);
            return false;
        }
        if (username.isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_USERNAME);
            return false;
        }
        if (password.isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_PASSWORD);
            return false;
        }
        if (password.trim().isEmpty() || username.trim().isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_INCORRECT_USERNAME_OR_PASSWORD);
            return false;

        }
        if (!BriaGraph.INSTANCE.getNetworkStateReceiver().getActiveNetworkEvent().getHasNetwork()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_INTERNET_CONNECTION);
            return false;
        }
        // An active call blocks login with a warning unless dropCalls has just started ending it.
        if (!mCallDroppedInProgress && getPhoneCtrl().hasActiveCall()) {
            firePresenterEvent(LoginScreenEvents.LOGIN_ON_CALL_WARNING);
            return false;
        }

        return true;
    }

    boolean canSendLog() {
        return Log.isLoggingEnabled();
    }

    boolean multiUrlProvisioningSetup() {
        // Multi-URL setup means the second provisioning URL setting is non-empty.
        return !TextUtils.isEmpty(getSettings().getStr(ESetting.ProvisioningServerUrlSecond));
    }

    String[] getAvailableProvisioningUrls() {
        // Read once from SettingDefaults rather than current settings, so the two entries are the
        // default URLs, cached for later calls.
        if(mUrls == null) {
            mUrls = new String[2];
            ISettingsReader settings = SettingDefaults.get(getContext());
            mUrls[0] = settings.getStr(ESetting.ProvisioningServerUrl);
            mUrls[1] = settings.getStr(ESetting.ProvisioningServerUrlSecond);
        }
        return mUrls;
    }

    boolean showProvisioningServersSelection() {
        return mServers != null && !mServers.isEmpty();
    }

    String[] getAvailableProvisioningServers() {
        if (mServers != null) {
            // Display names keep list order, so a chosen index maps directly to
            // getSelectedProvisioningServerUrl.
            String[] servers = new String[mServers.size()];
            for (int i = 0; i < mServers.size(); i++) {
                servers[i] = mServers.get(i).getDisplayName();
            }
            return servers;
        }
        else
            return null;
    }

    String getSelectedProvisioningServerUrl(int selection) {
        // selection must be a valid index; a null or empty list yields "".
        return mServers != null && !mServers.isEmpty() ? mServers.get(selection).getUrl() : "";
    }

    int getSelectedProvisioningServerPosition(String activeUrl) {
        // Requires a non-null mServers. The match ignores case; with no match the last index is
        // returned, which is -1 for an empty list.
        for (int i = 0; i < mServers.size(); i++) {
            if (activeUrl.equalsIgnoreCase(mServers.get(i).getUrl())) {
                return i;
            }
        }
        return mServers.size() - 1;
    }

    void selectProvisioningUrl(int selection) {
        // Writes the chosen default URL into the active provisioning URL setting.
        getSettings().set(ESetting.ProvisioningServerUrl, mUrls[selection]);
    }

    boolean isLoggingIn() {
        return getProvisioning().getLoginState() == EProvisioningState.InProgress;
    }

    void setLoginSkipped() {
        getProvisioning().skipLogin();
    }

    void rememberPassword(boolean checked) {
        getSettings().set(ESetting.ProvisioningRememberPassword, checked);
        // Turning remember-me off also wipes the stored password.
        if(!checked) {
            getSettings().set(ESetting.ProvisioningPassword, "");
        }
    }

    @Override
    public void onProvisioningStateChanged() {
        EProvisioningState loginState = getProvisioning().getLoginState();
        debug("onProvisioningStateChanged() called with: loginState = [" + loginState + "]");
        // Only InProgress produces an event here; other states fire nothing from this callback.
        if(loginState == EProvisioningState.InProgress) {
            firePresenterEvent(LoginScreenEvents.LOGIN_IN_PROGRESS);
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {
        debug("onProvisioningError() called with: error = [" + error + "]");
        // Only the two handled error kinds get a localized message; other kinds keep their own
        // message. The failure event is fired in every case, carrying the error.
        switch (error.getError()) {
            case ErrorContactingServer:
                if(error.getReason() == ProvisioningError.EReason.NoNetwork) {
                    // A no-network failure gets the Wi-Fi specific message when registration is
                    // Wi-Fi only and Wi-Fi is absent.
                    if(isWifiOnlyRegistration() && noWiFiConnectivity()){
                        error.setMessage(getString(R.string.tErrorContactingProvServerNoWiFiNetwork));
                    }else{
                        error.setMessage(getString(R.string.tErrorContactingProvServerNoNetwork));
                    }

                } else if(error.getReason() == ProvisioningError.EReason.Unauthorized) {
                    error.setMessage(getString(R.string.tProvVerifyUserOrPassword));
                }else if(error.getReason() == ProvisioningError.EReason.SslException){
                    error.setMessage(getString(R.string.tErrorContactingProvServerSslError));
                }else {
                    error.setMessage(getString(R.string.tErrorContactingProvServer));
                }
                break;
            case ErrorProcessingResponse:
                error.setMessage(getString(R.string.tUnableToRetreiveData));
                break;
        }
        firePresenterEvent(LoginScreenEvents.ERROR_PROVISIONING_FAILED, error);
    }

    public boolean canShowBiometricAuthenticationDialog() {
        return getBiometricAuthentication().canShowBiometricAuthenticationDialog();
    }

    public void shutDown() {
        // The application shutdown is posted rather than run inline.
        post(() -> ((BriaApplication)getContext().getApplicationContext()).die());
    }

    public Boolean isFeatureGenband() {
        return Settings.get(getContext()).getBool(ESetting.FeatureGenband);
    }

    public Boolean isFeatureWhispeak() {
        return getSettings().getBool(ESetting.FeatureWhispeak);
    }

    public void dropCalls() {
        // A live or pending conference is left instead of hanging up calls, and the flag is set
        // only when something is actually ended.
        if(BriaGraph.INSTANCE.getCollaborationController().isConferenceLive() || BriaGraph.INSTANCE.getCollaborationController().hasConferenceCall()) {
            mCallDroppedInProgress = true;
            BriaGraph.INSTANCE.getCollaborationController().leaveConference();
        } else if(getPhoneCtrl().hasActiveCall()) {
            mCallDroppedInProgress = true;
            getPhoneCtrl().hangupAll();
        }
    }

    public void showBiometricAuthenticationDialogIfNeeded(AbstractActivity activity) {
        if (getBiometricAuthentication().canShowBiometricAuthenticationDialog()) {
            Function1<BiometricAuthentication.AuthenticationResult, Unit> authenticationFinished
                = new Function1<BiometricAuthentication.AuthenticationResult, Unit>() {
                @Override
                public Unit invoke(BiometricAuthentication.AuthenticationResult authenticationResult) {
                    // Success only fires an event; any other result also resets the button to
                    // Normal before firing the failure event.
                    if (authenticationResult == BiometricAuthentication.AuthenticationResult.Success) {
                        firePresenterEvent(LoginScreenEvents.BIOMETRIC_AUTHENTICATION_SUCCESS);
                    } else {
                        mLoginButtonState.onNext(LoginButtonState.Normal);
                        firePresenterEvent(LoginScreenEvents.BIOMETRIC_AUTHENTICATION_FAIL);
                    }
                    return Unit.INSTANCE;
                }
            };

            getBiometricAuthentication().showBiometricAuthenticationDialog(activity, authenticationFinished);
        }
    }

    public Observable<LoginButtonState> getLoginButtonState() {
        // Exposed as a plain Observable so callers can subscribe but not push states.
        return mLoginButtonState;
    }

    public boolean getJustLoggedOut() {
        return mJustLoggedOut;
    }

    public void setJustLoggedOut(boolean justLoggedOut) {
        mJustLoggedOut = justLoggedOut;
        // The biometric button appears only right after logout and when the dialog can be shown;
        // any other case resets to Normal.
        if (mJustLoggedOut && getBiometricAuthentication().canShowBiometricAuthenticationDialog()) {
            mLoginButtonState.onNext(LoginButtonState.UseBiometricAuth);
        } else {
            mLoginButtonState.onNext(LoginButtonState.Normal);
        }
    }

    public void usernameWasUpdated() {
        // Editing the credentials drops the biometric button back to the normal login button.
        mLoginButtonState.onNext(LoginButtonState.Normal);
    }

    public void passwordWasUpdated() {
        mLoginButtonState.onNext(LoginButtonState.Normal);
    }

    public enum LoginScreenEvents implements IPresenterEventTypeEnum{
        ERROR_NO_USERNAME,
        ERROR_NO_PASSWORD,
        ERROR_INCORRECT_USERNAME_OR_PASSWORD,
        ERROR_NO_URL,
        LOGIN_IN_PROGRESS,
        ERROR_PROVISIONING_FAILED,
        ERROR_NO_INTERNET_CONNECTION,
        LOGIN_ON_CALL_WARNING,
        SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE,
        BIOMETRIC_AUTHENTICATION_SUCCESS,
        BIOMETRIC_AUTHENTICATION_FAIL,
        SHOW_TOAST,
    }

    public enum LoginButtonState {
        Normal,
        UseBiometricAuth,
    }

    public void whispeakCreateEnrollment() {
        // Enrollment is always created with the language code "en".
        whispeak.createEnrollment("en");
    }

    public void whispeakPerformAuthentication() {
        String speaker = whispeak.getSpeaker();
        // An empty speaker means no enrollment yet, so a toast event is fired instead of
        // authenticating.
        if (!speaker.isEmpty()) {
            whispeak.performAuthentication();
        } else {
            firePresenterEvent(LoginScreenEvents.SHOW_TOAST, "Enroll first!");
        }
    }
}

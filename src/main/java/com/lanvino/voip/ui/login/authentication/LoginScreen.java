/*
 * Drives the sign-in form. On create and start it fills fields, spinners, toggles and link
 * visibility from the presenter and ClientConfig. On each login path (button, keyboard Send,
 * confirm dialog, biometric success) it gathers URL, username, password and remember-me and hands
 * them to the presenter. Results come back as presenter events and Rx streams that switch between
 * the form and a progress layout or show errors and toasts. Field contents and toggles are saved
 * and restored through a Bundle. Hidden tap sequences on the logo and build version set flags
 * passed to login or to ClientConfig.
 */
package com.lanvino.voip.ui.login.authentication;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.customelements.internal.SpinnerUtils;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.mdm.EditTextMasker;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.LongClickable;
import com.lanvino.common.uiframework.branding.ColorLoginButton;
import com.lanvino.common.uiframework.branding.ColorLogo;
import com.lanvino.common.uiframework.branding.ColorProgressBar;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.login.multiprofile.ProfileListScreen;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

@Layout(R.layout.login_screen)
public class LoginScreen extends AbstractScreen<LoginScreenPresenter> implements View.OnTouchListener, Observer {

    /**
     * Log tag, also passed to CrashInDebug when the start-bound streams report an error.
     */
    private static final String TAG = "LoginScreen";
    /**
     * Bundle keys used by onSaveState and onRestoreState; each value must match between the two
     * methods or restored state falls back to defaults.
     */
    private static final String USERNAME_UI_KEY = "username";
    private static final String PASSWORD_UI_KEY = "pass";
    private static final String SERVER_URL_UI_KEY = "server_url";
    private static final String REMEMBER_ME_UI_KEY = "rememberMe";
    private static final String SHOW_PASSWORD_UI_KEY = "showPassword";
    /**
     * Written only when the error label is visible, so on restore a missing entry reads as
     * View.GONE and no error is shown.
     */
    private static final String ERROR_MESSAGE_VISIBILITY_UI_KEY = "error_message_visibility";
    private static final String ERROR_MESSAGE_CONTENT_UI_KEY = "error_message_content";
    /**
     * Tags handed to EditTextMasker; update() matches the literals "username" and "password", so
     * these values must stay equal to those strings.
     */
    private static final String USERNAME_OBSERVABLE_TAG = "username";
    private static final String PASSWORD_OBSERVABLE_TAG = "password";

    /**
     * Ids passed to showDialog and switched on in createDialog to pick the send-log screen dialog
     * or the on-call confirmation.
     */
    private static final int DIALOG_SEND_LOG = 13631489;
    private static final int DIALOG_CONFIRM_LOGIN = 13631490;


    /**
     * Counted in seconds by the Completable timer in onLongClick, added after the system
     * long-press has already fired.
     */
    private static final long LOGIN_BUTTON_ACTION_LONG_PRESS_PERIOD = 5;

    /**
     * Fields marked Clickable or LongClickable have their ids handled in onClick or onLongClick;
     * the logo, login button and build version are handled in both.
     */
    @Clickable
    @LongClickable
    @InjectView(R.id.login_screen_logo)
    @ColorLogo(ESetting.ColorAboutText)
    private ImageView mLogo;

    /**
     * Its active state is read when login() runs, is stored into the presenter on click and is
     * saved and restored with the screen state.
     */
    @Clickable
    @InjectView(R.id.login_screen_keep_pass_check)
    private TwoStateImageView mRememberMeToggle;

    @ColorText(ESetting.ColorAboutText)
    @InjectView(R.id.login_screen_keep_pass_label)
    private TextView mRememberMeLabel;

    /**
     * Hidden as a whole when biometric login is available, which also forces remember-me off.
     */
    @InjectView(R.id.login_screen_keep_pass_container)
    private FrameLayout mKeepPassContainer;

    @Clickable
    @LongClickable
    @InjectView(R.id.login_screen_login)
    @ColorLoginButton(ESetting.ColorBrandTint)
    private Button mLoginButton;

    @Clickable
    @InjectView(R.id.login_screen_skip)
    @ColorLoginButton(ESetting.ColorAboutText)
    private Button mSkipButton;

    @Clickable
    @InjectView(R.id.login_screen_create_account)
    @ColorText(ESetting.ColorAboutText)
    @RippleOnTouchBounded(ESetting.ColorSelection)
    private TextView mCreateAccountLink;

    @Clickable
    @InjectView(R.id.login_screen_forgot_username)
    @ColorText(ESetting.ColorAboutText)
    @RippleOnTouchBounded(ESetting.ColorSelection)
    private TextView mForgottenUsernameLink;

    @Clickable
    @InjectView(R.id.login_screen_forgot_pass)
    @ColorText(ESetting.ColorAboutText)
    @RippleOnTouchBounded(ESetting.ColorSelection)
    private TextView mForgottenPasswordLink;

    /**
     * Its visibility is driven by the presenter's stream subscribed in onStart; a click opens the
     * profile list as a dialog for result.
     */
    @Clickable
    @InjectView(R.id.login_screen_login_with_different_account)
    @ColorText(ESetting.ColorAboutText)
    @RippleOnTouchBounded(ESetting.ColorSelection)
    private TextView mLoginWithDifferentAccountLabel;

    /**
     * The progress bar and waiting text sit inside mProgressLayout, which displayProgress and
     * dismissProgress swap with mLoginLayout.
     */
    @InjectView(R.id.login_screen_progress_bar)
    @ColorProgressBar(ESetting.ColorBrandTint)
    private ProgressBar mProgressBar;

    @InjectView(R.id.login_screen_progress_text)
    @ColorText(ESetting.ColorAboutText)
    private TextView mWaitingMessage;

    @Clickable
    @LongClickable
    @InjectView(R.id.login_screen_build_version)
    @ColorText(ESetting.ColorAboutText)
    @RippleOnTouchBounded(ESetting.ColorSelection)
    private TextView mBuildVersion;

    /**
     * The enroll and auth buttons live in whispeakLayout, shown only when the presenter reports
     * that feature as on.
     */
    @Clickable
    @InjectView(R.id.login_screen_whispeak_enroll_button)
    @ColorLoginButton(ESetting.ColorBrandTint)
    private Button mWhispeakEnrollButton;

    @Clickable
    @InjectView(R.id.login_screen_whispeak_auth_button)
    @ColorLoginButton(ESetting.ColorBrandTint)
    private Button mWhispeakAuthButton;

    @InjectView(R.id.login_screen_whispeak_container)
    private LinearLayout whispeakLayout;

    @InjectView(R.id.login_screen_error)
    private TextView mErrorMessage;

    /**
     * Holds mUrlSpinner; shown only in multi-URL provisioning mode, where the username field is
     * laid out below it.
     */
    @InjectView(R.id.login_screen_spinner_container)
    private View mSpinnerContainer;

    /**
     * Holds mServerSpinner, shown only when the presenter allows choosing a provisioning server.
     */
    @InjectView(R.id.login_screen_server_spinner_container)
    private View mServerSpinnerContainer;

    @InjectView(R.id.login_screen_progress_layout)
    private View mProgressLayout;

    @InjectView(R.id.login_screen_login_layout)
    private View mLoginLayout;

    /**
     * Shows the active server URL in single-URL mode; when editable, each change is pushed to the
     * presenter by mUrlFieldTextWatcher.
     */
    @InjectView(R.id.login_screen_url)
    private EditText mUrlField;

    @InjectView(R.id.login_screen_url_spinner)
    private Spinner mUrlSpinner;

    @InjectView(R.id.login_screen_server_spinner)
    private Spinner mServerSpinner;

    @InjectView(R.id.login_screen_username)
    private EditText mUsernameField;

    @InjectView(R.id.login_screen_password)
    private EditText mPasswordField;

    @InjectView(R.id.login_screen_password_eye)
    @Clickable
    private TwoStateImageView mShowPasswordToggle;

    // Secret logs / backdoors
    private static final BackdoorAction[] BACKDOOR1_CLICK_SEQUENCE = new BackdoorAction[] {
        BackdoorAction.VERSION_SHORT_CLICK, BackdoorAction.VERSION_SHORT_CLICK, BackdoorAction.VERSION_SHORT_CLICK,
        BackdoorAction.LOGO_LONG_CLICK, BackdoorAction.LOGO_LONG_CLICK, BackdoorAction.LOGO_LONG_CLICK };
    /**
     * Three long presses on the build version; when completed, processBackdoorAction sets
     * ClientConfig's force-ignore-SSL flag.
     */
    private static final BackdoorAction[] BACKDOOR2_CLICK_SEQUENCE = new BackdoorAction[] { BackdoorAction.VERSION_LONG_CLICK,
            BackdoorAction.VERSION_LONG_CLICK, BackdoorAction.VERSION_LONG_CLICK };

    /**
     * Number of actions matched so far in each sequence; both are reset in onStart and at every
     * login() call.
     */
    private int mBackdoor1ClickCounter;
    private int mBackdoor2ClickCounter;
    /**
     * Set once the first sequence completes and passed to the presenter as the last login
     * argument; only onStart clears it.
     */
    private boolean mBackdoor1Active;

    private double mLoginButtonTouchDownTime;

    /**
     * Pending five-second timer started by a long press on the login button; cancelled by finger
     * lift in onTouch or by onPause.
     */
    private Disposable delayedLongClickDisposable;

    @Override
    public String getTitle() {
        return ""; // no custom title needed
    }

    /**
     * Reads the logged-out flag before updateViews and onStart run, so loadState can skip the
     * biometric prompt right after logout.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getActivity().getIntent();
        boolean justLoggedOut = false;
        if(intent != null) {
            // Absent extra or null intent both give false.
            justLoggedOut = intent.getBooleanExtra("KEY_LOGGED_OUT", false);
        }
        getPresenter().setJustLoggedOut(justLoggedOut);

        updateViews();

        // The touch listener exists only to see ACTION_UP and cancel the pending long-press timer.
        mLoginButton.setOnTouchListener(this);

        mUsernameField.addTextChangedListener(mTrackUsernameChangesForBiometric);
        mPasswordField.addTextChangedListener(mTrackPasswordChangesForBiometric);

        // Keyboard Send on the password field logs in like the button; returning true consumes the
        // action, any other action id goes on to default handling.
        mPasswordField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                login(null);
                return true;
            }
            return false;
        });
    }

    /**
     * A result from the profile list screen carries the chosen profile; all other results go to
     * the base class.
     */
    @Override
    public void onNewMessageObject(Object object, IScreenEnum fromScreen) {
        if(fromScreen == ELoginScreenList.PROFILE_LIST_SCREEN) {
            ProfileListScreen.Result result = (ProfileListScreen.Result)object;
            handleProfileSelection(result.getProfileInfo());
        } else {
            super.onNewMessageObject(object, fromScreen);
        }
    }

    @Override
    protected ScreenHolderDialog createDialogForResult(IScreenEnum screen, Bundle screenBundle) {
        if (screen == ELoginScreenList.PROFILE_LIST_SCREEN) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(screen)
                    .style(4)
                    .bundle(screenBundle)
                    .build();
        } else {
            return super.createDialogForResult(screen, screenBundle);
        }
    }

    /**
     * Applies a chosen profile: server URL first so the server spinner can be synced to it, then
     * username, and the password only when biometric login is not available.
     */
    private void handleProfileSelection(final ProfileInfo profileInfo) {
        getPresenter().setServerUrl(profileInfo.serverUrl);
        if (getPresenter().showProvisioningServersSelection()) {
            mServerSpinner.setSelection(getPresenter().getSelectedProvisioningServerPosition(getPresenter().getActiveServerUrl()));
        }
        mUsernameField.setText(profileInfo.username);
        if (!getPresenter().canShowBiometricAuthenticationDialog()) {
            mPasswordField.setText(profileInfo.password);
            // Remember-me is turned off when a stored profile password is filled in.
            mRememberMeToggle.setActive(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Debug builds with the presenter's feature flag get the URL, username and password fields
        // prefilled with fixed values on every resume.
        if (ClientConfig.get().isDebugMode()) {
            if (getPresenter().isFeatureGenband()) {
                // prefill login fields in debug builds
                mUsernameField.setText("debug_user@sip.example");
                mPasswordField.setText("PASSWORD_PLACEHOLDER");
                mUrlField.setText("http://203.0.113.10/login");
            }
        }
    }

    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);
        getPresenter().subscribe(this);

        // The hidden sequences restart from zero each time the screen starts.
        mBackdoor1ClickCounter = 0;
        mBackdoor2ClickCounter = 0;
        mBackdoor1Active = false;

        mBuildVersion.setVisibility(View.VISIBLE);

        // Runs after subscribe so a biometric prompt started here can report back through
        // presenter events.
        loadState();

        // Both streams are observed on the main thread because they touch views; errors go to
        // CrashInDebug instead of crashing the stream silently.
        Disposable d = getPresenter().getLoginWithDifferentAccountVisibility()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> mLoginWithDifferentAccountLabel.setVisibility(state),
                        e -> CrashInDebug.with(TAG, e));
        mStartStopDisposables.add(d);

        // The button reads tLogin in the Normal state; any other state shows the biometric label.
        Disposable d2 = getPresenter().getLoginButtonState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> mLoginButton.setText(
                        (state == LoginScreenPresenter.LoginButtonState.Normal) ?
                        getString(R.string.tLogin) : getString(R.string.tLoginUseBiometricAuthentication)),
                e -> CrashInDebug.with(TAG, e));
        mStartStopDisposables.add(d2);
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);

        Parcelable urlFieldState = bundle.getParcelable(SERVER_URL_UI_KEY);
        Parcelable usernameFieldState = bundle.getParcelable(USERNAME_UI_KEY);
        Parcelable passwordFieldState = bundle.getParcelable(PASSWORD_UI_KEY);
        boolean rememberMe = bundle.getBoolean(REMEMBER_ME_UI_KEY, false);
        boolean showPassword = bundle.getBoolean(SHOW_PASSWORD_UI_KEY, false);
        int showError = bundle.getInt(ERROR_MESSAGE_VISIBILITY_UI_KEY, View.GONE);

        mUrlField.onRestoreInstanceState(urlFieldState);
        mUsernameField.onRestoreInstanceState(usernameFieldState);
        mPasswordField.onRestoreInstanceState(passwordFieldState);

        mRememberMeToggle.setActive(rememberMe);
        mShowPasswordToggle.setActive(showPassword);

        // The error text is restored only when its visibility was saved as VISIBLE, so the content
        // key is read only when it was written.
        if (showError == View.VISIBLE) {
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(bundle.getString(ERROR_MESSAGE_CONTENT_UI_KEY));
        }
        // Reapplies the password input type to match the restored show-password toggle.
        updatePasswordVisibility();
    }

    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);

        bundle.putParcelable(SERVER_URL_UI_KEY, mUrlField.onSaveInstanceState());
        bundle.putParcelable(USERNAME_UI_KEY, mUsernameField.onSaveInstanceState());
        bundle.putParcelable(PASSWORD_UI_KEY, mPasswordField.onSaveInstanceState());
        bundle.putBoolean(REMEMBER_ME_UI_KEY, mRememberMeToggle.isActive());
        bundle.putBoolean(SHOW_PASSWORD_UI_KEY, mShowPasswordToggle.isActive());

        if (mErrorMessage.getVisibility() == View.VISIBLE) {
            bundle.putInt(ERROR_MESSAGE_VISIBILITY_UI_KEY, View.VISIBLE);
            bundle.putString(ERROR_MESSAGE_CONTENT_UI_KEY, mErrorMessage.getText().toString());
        }
    }

    @Override
    public void onPause(boolean finishing) {
        super.onPause(finishing);
        // Cancels the pending send-log timer so it cannot show a dialog while the screen is
        // paused.
        dispose(delayedLongClickDisposable);
    }

    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    @Override
    protected Dialog createDialog(int id, Bundle data) {
        switch (id) {
            case DIALOG_SEND_LOG:
                return ScreenHolderDialog.builder(getActivity())
                        .screen(EMainScreenList.SEND_LOG)
                        .style(0)
                        .build();
            case DIALOG_CONFIRM_LOGIN:
                return new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setPositiveButton(R.string.tLogin, (dialog, which) -> {
                            getPresenter().dropCalls();
                            login(null);
                        })
                        .setNegativeButton(R.string.tCancel, (dialog, which) -> dialog.dismiss())
                        .setMessage(R.string.tLoginWarningMessage)
                        .setTitle(R.string.tWarning)
                        .create();
        }

        // Unknown ids fall through to the base class.
        return super.createDialog(id, data);
    }

    @Override
    public Class<? extends LoginScreenPresenter> getPresenterClass() {
        return LoginScreenPresenter.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPresenterEvent(PresenterEvent presenterEvent) {

        // The event type is cast to LoginScreenEvents; most error cases only fill and show the
        // error label and leave the progress layout as it was.
        switch ((LoginScreenPresenter.LoginScreenEvents) presenterEvent.getType()) {
            case ERROR_NO_USERNAME:
                mErrorMessage.setText(getString(R.string.tPleaseEnterYourName));
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            case ERROR_NO_PASSWORD:
                mErrorMessage.setText(getString(R.string.tPleaseEnterYourPass));
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            case ERROR_INCORRECT_USERNAME_OR_PASSWORD:
                mErrorMessage.setText(getString(R.string.tIncorrectUserOrPass));
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            case ERROR_NO_URL:
                mErrorMessage.setText(R.string.tProvisioningUrlEmptyError);
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            case LOGIN_IN_PROGRESS:
                displayProgress();
                break;
            case LOGIN_ON_CALL_WARNING:
                presentOnCallWarning();
                break;
            // Provisioning failure is the error case that also restores the form; a message
            // exactly equal to "Suspended" adds a long toast.
            case ERROR_PROVISIONING_FAILED:
                ProvisioningError provisioningError = (ProvisioningError)presenterEvent.getData();
                mErrorMessage.setText(provisioningError.getMessage());
                mErrorMessage.setVisibility(View.VISIBLE);
                dismissProgress();
                if (provisioningError.getMessage().contentEquals("Suspended")) {
                    toastLong(getString(R.string.tSuspendedProvisioningError));
                }
                break;
            case ERROR_NO_INTERNET_CONNECTION:
                mErrorMessage.setText(getString(R.string.tNoInternetConnection));
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            case SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE:
                mErrorMessage.setVisibility(View.GONE);
                hideKeyboard();
                break;
            // The presenter supplies the stored password, which login() uses instead of the field
            // because it is not empty.
            case BIOMETRIC_AUTHENTICATION_SUCCESS:
                String password = getPresenter().getSavedPassword();
                login(password);
                BIAnalytics.get().reportTouchIdLogin(true);
                break;
            // On failure the password field gets focus so the user can type it instead.
            case BIOMETRIC_AUTHENTICATION_FAIL:
                mPasswordField.requestFocus();
                BIAnalytics.get().reportTouchIdLogin(false);
                break;
            case SHOW_TOAST:
                String message = presenterEvent.getData().toString();
                toastLong(message);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the initial form from presenter settings; called once from onCreate, so later setting
     * changes are not reflected until the screen is recreated.
     */
    private void updateViews() {

        mBuildVersion.setText(getPresenter().getVersionName());

        // Single-URL mode shows the text field with the active URL and hides the spinner;
        // multi-URL mode hides the field and lets the spinner choose by position.
        boolean prov = getPresenter().multiUrlProvisioningSetup();
        if (!prov) {
            mUrlField.setText(getPresenter().getActiveServerUrl());
            EGuiVisibility.assignVisibility(mUrlField, getPresenter().getVisibility("ProvServerUrl"));
            mSpinnerContainer.setVisibility(View.GONE);
        } else {
            mUrlField.setVisibility(View.GONE);
            SpinnerUtils.populateSpinner(mUrlSpinner, ESetting.ColorWhite, ESetting.ColorAboutText, getPresenter().getAvailableProvisioningUrls());
            SpinnerUtils.setSpinnerListener(mUrlSpinner, new SpinnerUtils.OnItemSelectedAdapter() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    getPresenter().selectProvisioningUrl(position);
                }
            });

            mSpinnerContainer.setVisibility(View.VISIBLE);
            mUrlSpinner.setVisibility(View.VISIBLE);
            // In multi-URL mode the username field is moved below the spinner container so the two
            // do not overlap.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mUsernameField.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.login_screen_spinner_container);
        }

        // Typed URLs reach the presenter only when the URL field is Enabled; otherwise the watcher
        // is removed so setText calls do not change the server URL.
        if (ClientConfig.get().getGuiVisibility(EGuiElement.ProvServerUrl) == EGuiVisibility.Enabled) {
            mUrlField.addTextChangedListener(mUrlFieldTextWatcher);
        } else {
            mUrlField.removeTextChangedListener(mUrlFieldTextWatcher);
        }

        boolean rememberMe = getPresenter().isRememberMeOn();
        mRememberMeToggle.setActive(rememberMe);

        EGuiVisibility.assignVisibility(mRememberMeToggle, getPresenter().getVisibility("ProvRememberMe"));
        EGuiVisibility.assignVisibility(mRememberMeLabel, getPresenter().getVisibility("ProvRememberMe"));
        // With biometric login available, the remember-me container is hidden and the toggle
        // forced off, which also keeps the saved password out of the field below.
        if(getPresenter().canShowBiometricAuthenticationDialog()) {
            mKeepPassContainer.setVisibility(View.GONE);
            mRememberMeToggle.setActive(false);
        }

        mUsernameField.setText(getPresenter().getSavedUsername());
        if (getPresenter().getVisibility("ProvPasswordEye") == EGuiVisibility.Hidden) {
            mShowPasswordToggle.setVisibility(View.INVISIBLE);
        }

        // Example: remember-me on and no biometric fills the stored password; remember-me on with
        // biometric leaves the field empty.
        if (rememberMe && !getPresenter().canShowBiometricAuthenticationDialog()) {
            mPasswordField.setText(getPresenter().getSavedPassword());
        }

        // Masking runs after the saved username and password are set, so initiateTextMasking can
        // copy them into mUsername and mPassword.
        if (getPresenter().isTextBeingMasked()) {
            initiateTextMasking();
        }

        // Server spinner: a selection is applied only when its URL is non-empty and a network
        // (http or https) URL, then the URL field cursor is moved to its end.
        boolean show3c = getPresenter().showProvisioningServersSelection();
        if (show3c) {
            mServerSpinnerContainer.setVisibility(View.VISIBLE);
            mServerSpinner.setVisibility(View.VISIBLE);
            SpinnerUtils.populateSpinner(mServerSpinner, ESetting.ColorWhite, ESetting.ColorAboutText, R.layout.login_spinner_item, R.layout.login_spinner_item_dropdown, getPresenter().getAvailableProvisioningServers());
            SpinnerUtils.setSpinnerListener(mServerSpinner, new SpinnerUtils.OnItemSelectedAdapter() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String url = getPresenter().getSelectedProvisioningServerUrl(position);
                    if (!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)) {
                        getPresenter().setServerUrl(getPresenter().getSelectedProvisioningServerUrl(position));
                        mUrlField.setSelection(mUrlField.getText().length());
                    }
                }
            });
            // Initial selection is the position matching the active URL, so the spinner opens on
            // the current server.
            mServerSpinner.setSelection(getPresenter().getSelectedProvisioningServerPosition(getPresenter().getActiveServerUrl()));
        } else {
            mServerSpinnerContainer.setVisibility(View.GONE);
            mServerSpinner.setVisibility(View.GONE);
        }

        EGuiVisibility.assignVisibility(mSkipButton, getPresenter().getVisibility("ProvSkipButton"));
        EGuiVisibility.assignVisibility(mCreateAccountLink, getPresenter().getVisibility("ProvRegisterAcct"));
        EGuiVisibility.assignVisibility(mForgottenUsernameLink, getPresenter().getVisibility("ForgotUsername"));
        EGuiVisibility.assignVisibility(mForgottenPasswordLink, getPresenter().getVisibility("ForgotPassword"));
        // Underline is OR-ed into the existing paint flags so other flags on the links are kept.
        mCreateAccountLink.setPaintFlags(mCreateAccountLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mForgottenUsernameLink.setPaintFlags(mForgottenUsernameLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mForgottenPasswordLink.setPaintFlags(mForgottenPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        updatePasswordVisibility();

        whispeakLayout.setVisibility(getPresenter().isFeatureWhispeak() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hold the real username and password while masking is on; login() reads these instead of the
     * fields, and update() refreshes them from the maskers.
     */
    private String mUsername;
    private String mPassword;

    /**
     * Seeds the stored values from the fields only when they are still empty, so values already
     * received from the maskers are not overwritten; the username is trimmed, the password is not.
     */
    private void initiateTextMasking() {
        if (TextUtils.isEmpty(mUsername)) {
            mUsername = mUsernameField.getText().toString().trim();
        }
        if (TextUtils.isEmpty(mPassword)) {
            mPassword = mPasswordField.getText().toString();
        }

        EditTextMasker usernameMaskHandler = new EditTextMasker(USERNAME_OBSERVABLE_TAG, mUsernameField);
        EditTextMasker passwordMaskHandler = new EditTextMasker(PASSWORD_OBSERVABLE_TAG, mPasswordField);
        usernameMaskHandler.attachObserver(this);
        passwordMaskHandler.attachObserver(this);
    }


    /**
     * While masking is on the input type is left alone; otherwise the show-password toggle picks a
     * visible or hidden password type.
     */
    private void updatePasswordVisibility() {
        if (!getPresenter().isTextBeingMasked()) {
            if (mShowPasswordToggle.isActive()) {
                mPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }

        // Setting a password input type can switch the field to a monospace font, so the username
        // field's typeface is copied back to keep both fields alike.
        Typeface defaultFieldTypeface = mUsernameField.getTypeface(); // retrieve custom or default typeface

        if (defaultFieldTypeface != null) {
            mPasswordField.setTypeface(defaultFieldTypeface);
        }
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_screen_logo:
                // The logo is disabled for one second after opening the about screen to block
                // repeated navigation, and the click also counts as a hidden-sequence action.
                v.setEnabled(false);
                Bundle bundle = new Bundle();
                bundle.putBoolean("hideToolbar", true);
                getCoordinator().flow(bundle).goTo(ELoginScreenList.LOGIN_ABOUT_SCREEN);
                post(() -> v.setEnabled(true), 1000);
                // LOGO_SHORT_CLICK is in neither sequence, so it resets any sequence in progress.
                processBackdoorAction(BackdoorAction.LOGO_SHORT_CLICK);
                break;
            case R.id.login_screen_keep_pass_check:
                getPresenter().rememberPassword(mRememberMeToggle.isActive());
                break;
            case R.id.login_screen_login:
                // Reads the current button state synchronously: Normal logs in with the typed
                // password, any other state opens the biometric prompt.
                if(getPresenter().getLoginButtonState().blockingFirst() == LoginScreenPresenter.LoginButtonState.Normal) {
                    login(null);
                } else {
                    getPresenter().showBiometricAuthenticationDialogIfNeeded(getActivity());
                }
                break;
            case R.id.login_screen_skip:
                // Marks the login as skipped, then opens the main activity without credentials.
                getPresenter().setLoginSkipped();
                Orion.get().showActivity(getActivity(), EPhoneActivityList.MAIN, true);
                break;
            case R.id.login_screen_create_account:
                openLink(getPresenter().getAccountRegistrationUrl());
                break;
            case R.id.login_screen_forgot_username:
                openLink(getPresenter().getForgottenUsernameUrl());
                break;
            case R.id.login_screen_forgot_pass:
                openLink(getPresenter().getForgottenPasswordUrl());
                break;
            case R.id.login_screen_password_eye:
                updatePasswordVisibility();
                // Keeps the cursor at the end of the password after its input type changes.
                mPasswordField.setSelection(mPasswordField.length());
                break;
            case R.id.login_screen_whispeak_enroll_button:
                // Enrollment needs external storage write permission; without it the permission is
                // requested with request code 1 and enrollment is not started on this click.
                if(!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, getString(R.string.tPermissionExternalStorageWhispeak));
                else {
                    getPresenter().whispeakCreateEnrollment();
                }
                break;
            case R.id.login_screen_whispeak_auth_button:
                getPresenter().whispeakPerformAuthentication();
                break;
            case R.id.login_screen_login_with_different_account:
                showScreenForResult(ELoginScreenList.PROFILE_LIST_SCREEN);
                break;
            case R.id.login_screen_build_version:
                processBackdoorAction(BackdoorAction.VERSION_SHORT_CLICK);
                break;
            default:
                debug("Not handling click on: " + v);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.login_screen_logo:
                processBackdoorAction(BackdoorAction.LOGO_LONG_CLICK);
                return true;
            case R.id.login_screen_build_version:
                processBackdoorAction(BackdoorAction.VERSION_LONG_CLICK);
                return true;
            case R.id.login_screen_login:
                // Holding the login button after the long press starts a five-second timer; if
                // onTouch sees the finger lift first, the timer is disposed and nothing happens.
                delayedLongClickDisposable = Completable.timer(LOGIN_BUTTON_ACTION_LONG_PRESS_PERIOD,
                        TimeUnit.SECONDS, Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            Log.d(TAG, "onTouch(): Long press gesture detected. Sending log.");
                            // The send-log dialog is shown even when the presenter reports logs
                            // cannot be sent; the toast only warns first.
                            if (!getPresenter().canSendLog()) {
                                toastShort(R.string.msgSendingLogFailure);
                            }
                            showDialog(DIALOG_SEND_LOG);
                        });
                return true;
            default:
                return super.onLongClick(view);
        }
    }

    /**
     * Advances each sequence independently: a matching action moves its counter on, any other
     * action resets it to zero, and a completed sequence ignores further actions until the
     * counters are reset.
     */
    private void processBackdoorAction(BackdoorAction action) {
        if (mBackdoor1ClickCounter < BACKDOOR1_CLICK_SEQUENCE.length) {
            // Example for the first sequence: three version taps give 3; a fourth version tap then
            // resets to 0 rather than 1, and three logo long presses from 3 reach 6 and turn the
            // flag on.
            if (BACKDOOR1_CLICK_SEQUENCE[mBackdoor1ClickCounter] == action) {
                mBackdoor1ClickCounter++;
                if (mBackdoor1ClickCounter == BACKDOOR1_CLICK_SEQUENCE.length) {
                    mBackdoor1Active = true;
                    toastShort("Use CCSDev server for login: ON");
                }
            } else {
                mBackdoor1ClickCounter = 0;
            }
        }

        if (mBackdoor2ClickCounter < BACKDOOR2_CLICK_SEQUENCE.length) {
            if (BACKDOOR2_CLICK_SEQUENCE[mBackdoor2ClickCounter] == action) {
                mBackdoor2ClickCounter++;
                // Completing three version long presses sets ClientConfig's force-ignore-SSL flag;
                // nothing in this class sets it back.
                if (mBackdoor2ClickCounter == BACKDOOR2_CLICK_SEQUENCE.length) {
                    ClientConfig.get().setForceIgnoreSsl(true);
                    toastShort("Ignore SSL certificate validation: ON");
                }
            } else {
                mBackdoor2ClickCounter = 0;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only finger lift with a live timer cancels it; returning false lets the button keep its
        // normal click and long-click handling.
        if (event.getAction() == MotionEvent.ACTION_UP && delayedLongClickDisposable != null && !delayedLongClickDisposable.isDisposed()) {
            dispose(delayedLongClickDisposable);
        }
        return false;
    }

    /**
     * The form and progress layouts are swapped so exactly one of them is visible.
     */
    private void displayProgress() {
        mLoginLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
    }

    private void dismissProgress() {
        mLoginLayout.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.GONE);
    }

    private void presentOnCallWarning() {
        showDialog(DIALOG_CONFIRM_LOGIN);
    }

    /**
     * Called on each start: shows progress if a login is still running, otherwise shows the form
     * and offers the biometric prompt unless the user has just logged out.
     */
    private void loadState() {
        if (getPresenter().isLoggingIn()) {
            displayProgress();
        } else {
            dismissProgress();
            if(!getPresenter().getJustLoggedOut()) {
                getPresenter().showBiometricAuthenticationDialogIfNeeded(getActivity());
            }
        }
    }

    /**
     * Pushes every finished edit of the URL field to the presenter as the new server URL; attached
     * only when the field is editable.
     */
    private TextWatcher mUrlFieldTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            getPresenter().setServerUrl(s.toString());
        }
    };

    /**
     * Tells the presenter after each username edit; paired with the password watcher below, both
     * attached in onCreate.
     */
    private TextWatcher mTrackUsernameChangesForBiometric = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            getPresenter().usernameWasUpdated();
        }
    };

    private TextWatcher mTrackPasswordChangesForBiometric = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            getPresenter().passwordWasUpdated();
        }
    };

    /**
     * Opens a link with ACTION_VIEW; when no app can handle it, the failure is logged and nothing
     * else happens.
     */
    private void openLink(final String link) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        debug("Handling web link: " + link);
        i.setData(Uri.parse(link));
        try {
            getActivity().startActivity(i);
        } catch(ActivityNotFoundException e) {
            Log.w(TAG, "No app found that can open the link.");
        }
    }

    /**
     * Shared login path for the button, keyboard Send, confirm dialog and biometric success; a
     * null or empty password means read it from the masked copy or the field.
     */
    private void login(String password) {
        // Both hidden-sequence counters restart at each login attempt, while the first sequence's
        // active flag is kept.
        mBackdoor1ClickCounter = mBackdoor2ClickCounter = 0;
        if (TextUtils.isEmpty(password)) {
            password = getPresenter().isTextBeingMasked() ? mPassword : mPasswordField.getText().toString();
        }
        Log.i(TAG, "url=" + getPresenter().getActiveServerUrl());
        // Username and password both come from the masked copies when masking is on, so the
        // fields' visible text is not what is sent in that mode.
        getPresenter().login(getPresenter().getActiveServerUrl(), getPresenter().isTextBeingMasked() ? mUsername : mUsernameField.getText().toString(),
                password, mRememberMeToggle.isActive(), mBackdoor1Active);
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (observable instanceof EditTextMasker.MaskerObservable) {
            EditTextMasker.MaskerObservable maskerObservable = (EditTextMasker.MaskerObservable)observable;
            if ("username".equals(maskerObservable.getTag())) {
                mUsername = (String)obj;
            } else if ("password".equals(maskerObservable.getTag())) {
                mPassword = (String)obj;
            }
        }
    }

    /**
     * Gestures fed to processBackdoorAction; LOGO_SHORT_CLICK appears in no sequence and so only
     * resets counters.
     */
    private enum BackdoorAction {
        VERSION_SHORT_CLICK,
        VERSION_LONG_CLICK,
        LOGO_SHORT_CLICK,
        LOGO_LONG_CLICK
    }
}

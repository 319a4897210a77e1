/*
 * Runs the send-log dialog as a small state machine. It starts in Confirmation, moves to
 * Description when the user agrees, and moves to Progress while a SendLog upload runs. The run
 * ends in Canceled, Error or Success. The screen reads the state, message, progress text and
 * reference id through the getters and redraws on each REFRESH event. SendLog reports back through
 * an observer that sets those fields before firing REFRESH. When provisioning is enabled, a second
 * observer records whether the login state allows the screen to destroy this presenter, and
 * finish() resets everything for the next run.
 */
package com.lanvino.voip.ui.main.settings.sendlog;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.contacts.local.ContactsApi;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.ScreenRecorder;
import com.lanvino.common.util.SendLog;
import com.lanvino.voip.R;

import java.util.List;

public class SendLogPresenter extends AbstractPresenter {
private static final String TAG = "SendLogPresenter";

    public static enum ESendLogState {
        Confirmation,
        Description,
        Progress,
        Canceled,
        Error,
        Success
    }
    
    public static enum Events implements IPresenterEventTypeEnum {
        REFRESH
    }
    
    /**
     * Current dialog step, read by the screen in refresh(); onCreate and finish() set it to
     * Confirmation without firing REFRESH, while every other change fires one.
     */
    private ESendLogState mState;
    private String mMessage;
    private String mRefId;
    private String mProgressMessage;
    private boolean mFeatureSimplifiedLog;
    private boolean mFeatureSendToCustomerServer;
    /**
     * True only when the simplified-log feature is on and either verbose logging or sending to the
     * customer server is on; it controls the simplified-log parameters and which success text is
     * shown.
     */
    private boolean mSendSimplified;
    private SendLog mSendLog;
    /**
     * Starts false and changes only in the provisioning observer, so with FeatureProvisioning off
     * it stays false for the presenter's whole life.
     */
    private boolean mCanDestroyPresenter = false;
    
    /**
     * Receives SendLog results; each callback sets the message and state first and then fires
     * REFRESH, so the redraw sees the new values.
     */
    private ISendLogObserver mSendLogObserver = new ISendLogObserver() {
        @Override
        public void onSendLogSuccess(String refId) {
            mMessage = getString(R.string.msgSendingLogSuccessNew);
            // Example: simplified feature on, verbose logging off and customer server off gives
            // mSendSimplified false, so the alternate success text is used.
            if (mFeatureSimplifiedLog && !mSendSimplified && !mFeatureSendToCustomerServer)
                mMessage = getString(R.string.msgSendingLogSuccessNoSimplifiedNew);
            mRefId = refId;
            mState = ESendLogState.Success;
            firePresenterEvent(Events.REFRESH);
            // The fatal message is deleted only on success, so a failed or canceled send leaves it
            // stored.
            Log.deleteFatalMessage(getContext());
        }
        @Override
        public void onSendLogFailed() {
            onSendLogFailed(null);
        }
        @Override
        public void onSendLogFailed(String emessage) {
            // The no-argument failure callback routes here with null; null or empty text falls
            // back to the generic failure string.
            if (emessage == null || emessage.length() == 0) mMessage = getString(R.string.msgSendingLogFailure);
            else mMessage = emessage;
            mState = ESendLogState.Error;
            firePresenterEvent(Events.REFRESH);
        }
        @Override
        public void onSendLogCanceled() {
            mMessage = getString(R.string.msgSendingLogCancelled);
            mState = ESendLogState.Canceled;
            firePresenterEvent(Events.REFRESH);
        }
        @Override
        public void onSendLogArchiveCreated() {
            // Once the archive exists, the progress text changes from the preparing text set in
            // sendLog() to the sending text.
            mProgressMessage = getString(R.string.msgSendingLogProgressNew);
            mState = ESendLogState.Progress;
            firePresenterEvent(Events.REFRESH);
        }

        @Override
        public void onSendLogArchiveCreationFailed() {
            mMessage = getString(R.string.msgPreparingLogFailed);
            mState = ESendLogState.Error;
            firePresenterEvent(Events.REFRESH);

        }
    };
    
    private IProvisioningObserver mProvisioningCtrlObserver = new IProvisioningObserver() {
        @Override
        public void onProvisioningStateChanged() {
            // While Confirmation is shown, login changes are ignored and the flag keeps its
            // previous value.
            if (mState == ESendLogState.Confirmation) {
                return;
            }
            // Any login state other than LoggedIn or LoggedOut clears the flag again.
            mCanDestroyPresenter = getProvisioning().getLoginState() == EProvisioningState.LoggedIn || getProvisioning().getLoginState() == EProvisioningState.LoggedOut;
        }

        @Override
        public void onProvisioningError(ProvisioningError error) {
        }
    };
    
    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private IProvisioning getProvisioning() {
        return BriaGraph.INSTANCE.getProvisioning();
    }
    private ContactsApi getContactsApi() {
        return BriaGraph.INSTANCE.getContactsApi();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mState = ESendLogState.Confirmation;
        mMessage = getString(R.string.msgSendingLogNew);
        mProgressMessage = getString(R.string.msgPreparingLogProgressNew);
        // Attach and detach check the same setting, so they pair up only while that setting does
        // not change between onCreate and onDestroy.
        if (getSettings().getBool(ESetting.FeatureProvisioning)) {
            getProvisioning().attachObserver(mProvisioningCtrlObserver);
        }
    }

    @Override
    public void onDestroy() {
        if (getSettings().getBool(ESetting.FeatureProvisioning)) {
            getProvisioning().detachObserver(mProvisioningCtrlObserver);
        }
        super.onDestroy();
    }

    public ESendLogState getState() {
        return mState;
    }
    
    public String getMessage() {
        return mMessage;
    }
    public String getRefId() {
        return mRefId;
    }
    
    public String getProgressMessage() {
        return mProgressMessage;
    }
    
    public void enterDescription() {
        mMessage = getString(R.string.msgSendingLogEnterDescription);
        mState = ESendLogState.Description;
        firePresenterEvent(Events.REFRESH);
    }
    
    /**
     * Dumps device, settings, account, codec, contact and provisioning details into the log, then
     * builds a SendLog for the primary account, sets up simplified-log parameters when needed,
     * saves the description, closes the log files and starts the send.
     */
    public void sendLog(boolean incScreenShot, final String description) {
        LogUtils.logGeneralInfo(getContext());
        LogUtils.logNetworkInfo(getContext());
        LogUtils.logCamera2Info(getContext());
        LogUtils.logPermissionsInfo(getContext());
        LogUtils.logAndroidConfiguration(getContext());
        ISettings<ESetting> settings = getSettings();
        List<Account> accounts = getAccounts().getAccounts();
        LogUtils.logSettingsToLog(getContext(), settings, accounts);
        LogUtils.logSettingsToBriaLog(getContext(), settings, accounts);
        LogUtils.logSdkCodecsInfo();
        LogUtils.logNotificationChannelSettings(getContext());
        LogUtils.logContactInfo(getContactsApi());
        if (settings.getBool(ESetting.FeatureProvisioning)) {
            LogUtils.logProvisioningInfo(settings);
        }
        Account acc = getAccounts().getPrimaryAccount();
        // With no primary account, the fixed placeholders "default" and "domain" are sent as user
        // and domain.
        String username = (acc == null) ? "default" : acc.getStr(EAccountSetting.UserName);
        String domain = (acc == null) ? "domain" : acc.getStr(EAccountSetting.Domain);
        String useragent = LocalString.getBrandedString(getContext(), settings.getStr(ESetting.HttpUserAgent));
        boolean verboseLogging = settings.getBool(ESetting.VerboseLogging);

        mFeatureSimplifiedLog = settings.getBool(ESetting.FeatureSimplifiedClientLog);
        mFeatureSendToCustomerServer = settings.getBool(ESetting.FeatureSendLogToCustomerLogServer);
        // Example: simplified feature on, verbose off, customer server on gives true; with the
        // simplified feature off it is false whatever the other two flags are.
        mSendSimplified = mFeatureSimplifiedLog && (verboseLogging || mFeatureSendToCustomerServer);

        mSendLog = new SendLog(getContext().getApplicationContext(), username, domain, useragent , 
                mSendSimplified, mFeatureSendToCustomerServer, incScreenShot);
        mSendLog.setObserver(mSendLogObserver);

        if (mSendSimplified) {
            String provUser = settings.getStr(ESetting.ProvisioningUsername);
            // A provisioning user "name@host" is stored whole as the customer user and "host" as
            // the customer domain; without "@" the domain is stored empty.
            if (provUser.length() != 0) {// set customer name into settings
                String[] str = provUser.split("@");
                String custDomain = "";
                if(str.length>1){
                    custDomain = str[1];
                }
                settings.set(ESetting.LogCustomerUser, provUser);
                settings.set(ESetting.LogCustomerDomain, custDomain);
            }
            // These values are read back from settings, so when the provisioning username is
            // empty, whatever customer values were stored earlier are sent.
            String logCustomerPostUrl = settings.getStr(ESetting.LogCustomerPostUrl);
            String customerDomain = settings.getStr(ESetting.LogCustomerDomain);
            String customerUser = settings.getStr(ESetting.LogCustomerUser);
            String customerPostUsername = settings.getStr(ESetting.LogCustomerPostUsername);
            String customerPostPassword = settings.getStr(ESetting.LogCustomerPostPassword);
            mSendLog.setParams4SimplifiedLog(logCustomerPostUrl, customerDomain, customerUser, customerPostUsername, customerPostPassword);
        }
        // The description is saved and both log files are closed before mSendLog.sendLog() starts.
        Log.saveDescription(getContext(), description);
        Log.closeFile();
        Log.closeSimplifiedFile();
        mSendLog.sendLog();
        // The preparing text stays until onSendLogArchiveCreated switches it.
        mProgressMessage = getString(R.string.msgPreparingLogProgressNew);
        mState = ESendLogState.Progress;
        firePresenterEvent(Events.REFRESH);
    }
    
    /**
     * Does nothing before sendLog() has created a SendLog; when it does cancel, the outcome
     * arrives through onSendLogCanceled.
     */
    public void cancelSendLog() {
        if (mSendLog != null) {
            mSendLog.cancel();
        }
    }
    
    /**
     * Resets the messages and the state for the next opening of the dialog, without firing
     * REFRESH.
     */
    public void finish() {
        mState = ESendLogState.Confirmation;
        mMessage = getString(R.string.msgSendingLogNew);
        mProgressMessage = getString(R.string.msgPreparingLogProgressNew);
    }
    
    /**
     * Requires both the feature flag and the user's screen-recording setting; ScreenRecorder is
     * initialized on every call before it is asked.
     */
    public boolean canPreviewScreenRecording() {
        if (getSettings().getBool(ESetting.FeatureScreenRecording) && getSettings().getBool(ESetting.ScreenRecordingEnabled)) {
            ScreenRecorder.initialize(getContext());
            return ScreenRecorder.canPreviewRecording();
        }
        else
            return false;
    }
    
    public boolean canDestroyPresenter() {
        return mCanDestroyPresenter;
    }
}

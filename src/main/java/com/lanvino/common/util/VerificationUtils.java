/*
 * Startup and call-time checks: billing notification dialogs, trial licence expiry, choice of the
 * first screen, and an offer to move an active native call to VoIP. checkBilling shows a pending
 * billing notification through showBillingNotification and subscribes to show later ones on the
 * foreground thread. checkCrashes picks one of the caller's screens from licensing, provisioning,
 * account and crash state. checkCallGrab shows a confirmation dialog when settings, account
 * readiness (via accountCanMakeCall) and the network operator allow it. All state comes from
 * BriaGraph; the class holds none of its own.
 */
package com.lanvino.common.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.BillingObserverAdapter;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.ui.CreateDialogThreadCheck;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class VerificationUtils
{

    private final static String TAG = "VerificationUtils";

    /**
     * The dialog is not cancelable, so only the close button dismisses it. If the suppress box is
     * ticked, that notification type is muted before dismissal.
     */
    private static Dialog createBillingDialog(final Context aContext, final BillingNotification aNotification)
    {
        CreateDialogThreadCheck.check();
        Dialog dialog = new AppCompatDialog(aContext);
        dialog.setContentView(R.layout.billing_notification_p);
        dialog.setCancelable(false);

        // Set button behavior
        dialog.findViewById(R.id.billing_notification_close).setOnClickListener((View v) -> {
            CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.billing_notification_suppress_checkbox);
            if (aNotification != null && checkBox.isChecked()) {
                BriaGraph.INSTANCE.getBillingCtrl().suppressNotifications(aNotification.getNotificationType(), true);
            }
            dialog.dismiss();
        });

        return dialog;
    }

    /**
     * Returns true only when a notification was pending and its dialog was shown. It returns false
     * when nothing is pending or show() throws.
     */
    private static boolean showBillingNotification(Context aContext)
    {
        // Get the first notification to display
        final BillingNotification notification = BriaGraph.INSTANCE.getBillingCtrl().getPendingNotification();
        if (notification != null) {
            // Setup dialog
            Dialog dialog = createBillingDialog(aContext, notification);
            // Set title
            int titleId = getBillingDialogTitle(notification);
            dialog.setTitle(titleId);

            // Default message, based on notification type
            TextView defaultMessage = (TextView)dialog.findViewById(R.id.billing_notification_default_message);
            String defaultMessageString = getBillingDefaultMessage(aContext, notification);
            // An empty default message hides its view, so a dialog can show only the custom text,
            // only the default text, both, or neither.
            if (TextUtils.isEmpty(defaultMessageString) == true) {
                defaultMessage.setVisibility(View.GONE);
            } else {
                defaultMessage.setVisibility(View.VISIBLE);
                defaultMessage.setText(defaultMessageString);
            }

            // Custom message, carried by the notification
            TextView customMessage = (TextView)dialog.findViewById(R.id.billing_notification_custom_message);
            if (TextUtils.isEmpty(notification.getMessage()) == true) {
                customMessage.setVisibility(View.GONE);
            } else {
                customMessage.setVisibility(View.VISIBLE);
                customMessage.setText(notification.getMessage());
            }

            // Show dialog
            try {
                dialog.show();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "What could possibly fail here?!", e);
            }
        } // if
        return false;
    }

    /**
     * Maps the notification's severity to a title string resource; any severity other than the
     * three listed gives -1.
     */
    private static int getBillingDialogTitle(BillingNotification aNotification)
    {
        int result = -1;
    
        switch (aNotification.getNotificationType().getSeverity()) {
            case Info:
                result = R.string.tBillingInfoTitle;
                break;
            
            case Warning:
                result = R.string.tBillingWarningTitle;
                break;
            
            case Error:
                result = R.string.tBillingErrorTitle;
                break;
                
            default:
                break;
        }; // switch
        
        return result;
    }
    
    /**
     * Only two notification types have default text; every other type returns an empty string,
     * which hides the default message view.
     */
    private static String getBillingDefaultMessage(Context aContext, BillingNotification aNotification)
    {
        String result = "";

        switch (aNotification.getNotificationType())
        {
            case GoogleBillingNotSupported:
                result = aContext.getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);
                break;
                
            case GoogleCouldNotRestoreTransactions:
                result = aContext.getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage);
                break;
        }
        
        return result;
    }
    
    
    /**
     * A trial licence counts as expired once the current time passes the build date plus the
     * TrialDays setting. Non-trial licences and the listed brands never expire here.
     */
    public static boolean isLicenseExpired(Context aContext){
        boolean expired = false;
        List<String> expiringDatesBrand= Arrays.asList("USArmy", "Cricket");
        

        if(LicenseUtil.getAppBaseLicenseType(aContext) == EBaseLicenseType.eTrial && ! expiringDatesBrand.contains(Utils.Build.getBrandName(aContext))){
            try{
                Date now = new GregorianCalendar().getTime();
                Calendar buildDate = new GregorianCalendar();
            
                // Year is read from characters 0 to 3, month from 5 to 6 and day from 8 to 9.
                // Month is reduced by one because Calendar months start at 0.
                String buildDateStr = Utils.Build.getBuildDate(aContext); 
                int buildYear = Integer.parseInt(buildDateStr.substring(0,4));
                int buildMonth = Integer.parseInt(buildDateStr.substring(5, 7));
                int buildDay = Integer.parseInt(buildDateStr.substring(8, 10));
            
                buildDate.set(buildYear, buildMonth-1, buildDay, 0, 0,0);
                // add() rolls over month ends, so day 25 plus 14 trial days lands in the following
                // month.
                buildDate.add(Calendar.DAY_OF_MONTH, Integer.parseInt(BriaGraph.INSTANCE.getSettings().getStr(ESetting.TrialDays)));
            
                expired = now.after(buildDate.getTime());
            }catch(Exception exc){
                CrashInDebug.with(TAG, exc);
            }
        }
        
        Log.d(TAG, "checkLicense(): valid = " + !expired);
        return expired;
    }

    /**
     * Checks billing information, showing pending billing notifications if any.<br>
     * @param aContext app context
     * @return true if verification is completed and main screen can be shown
     */
    public static boolean checkBilling(Context aContext)
    {
    	// Returns false while a billing dialog is showing, telling the caller to wait, and true
    	// when no dialog was needed or billing is unavailable.
    	final Context context = aContext;
        if (BillingUtils.isBillingAvailable())
        {
            // Register for billing notifications, in case new purchase is made, and next screen is
            // displayed before notification was shown
            BillingObserverAdapter billingNotificationObserver = new BillingObserverAdapter()
            {
                @Override
                public void onBillingNotificationPending()
                {
                    super.onBillingNotificationPending();
                    
                    // Later notifications are rescheduled onto the foreground thread, where
                    // dialogs are built.
                    ThreadExecutors.scheduleForegroundWork(()->VerificationUtils.showBillingNotification(context));
                }
            };
            BriaGraph.INSTANCE.getBillingCtrl().getObservable().attachWeakObserver(billingNotificationObserver);
            // Show pending notification
            return !VerificationUtils.showBillingNotification(aContext);
        }

        // Billing is not available, so verification is complete
        return true;

    } // checkBilling()


    /**
     * Returns an entry of aScreen, which must hold at least four entries. Index 3 is used when
     * subscription licensing is on but unlicensed. Index 0 is used when provisioning is off and
     * unlicensed. Index 1 is used when provisioning is off and there are no accounts. Otherwise
     * index 2 is used when a native crash was found and App Center is off, and index 0 in every
     * other case.
     */
    public static IScreenEnum checkCrashes(final AppCompatActivity aActivity, final IScreenEnum[] aScreen) {

        Log.d(TAG, "checkCrashes()");
        boolean crashesAvailable = false;
        boolean appCenterEnabled = Utils.Build.isAppCenterEnabled(aActivity.getApplicationContext());
        if (appCenterEnabled){
            // Waits for App Center's result of whether the previous session crashed.
            crashesAvailable = Crashes.hasCrashedInLastSession().get();

            Log.d(TAG, "hasCrashed: " + crashesAvailable);
        }
        
        
        // Identify which screen should be displayed.
        boolean subscriptionLicensing = BriaGraph.INSTANCE.getBillingCtrl().isSubscriptionLicensingEnabled();
        boolean featureProvisioning = BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureProvisioning);

        IScreenEnum resultScreen =  null;

        if(subscriptionLicensing && !BriaGraph.INSTANCE.getLicenseController().isLicensed()){

            resultScreen = aScreen[3];
        }else if((!featureProvisioning ? !BriaGraph.INSTANCE.getLicenseController().isLicensed() : true) && !featureProvisioning){

            // The test above reduces to provisioning off and not licensed; with provisioning on it
            // is always false.
            resultScreen = aScreen[0];
        
        }else if(!featureProvisioning && BriaGraph.INSTANCE.getAccounts().getAccounts().isEmpty()){

            // Provisioning is off and the app is licensed, but no accounts exist yet.
            resultScreen = aScreen[1];
        }else{

            // Native crash state is checked only in this branch; earlier branches return a setup
            // screen without reading it.
            boolean jniCrashesAvailable = false;

            if(Utils.Build.isCpcCrashHandlerEnabled(aActivity)){

                jniCrashesAvailable = CpcExceptionHandler.checkIfCrashedAndResetStatus(aActivity);
            }

            if(jniCrashesAvailable){
                //Save information only on crash (and not in every session)
                BriaGraph.INSTANCE.getCpAnalytics().collectAnalyticsDataApplicationCrash();
            }

            // The crash screen is used only when App Center is not handling crash reports.
            if (jniCrashesAvailable && !appCenterEnabled){
            
                resultScreen = aScreen[2];
            }else{
                resultScreen = aScreen[0];
            }
        }
        
        return resultScreen;
    } // checkCrashes


    /**
     * Offers to move an active native call to VoIP with a branded message from aNumberResId.
     * Returns true only when the dialog was shown.
     */
    public static boolean checkCallGrab(final Context aContext, int aNumberResId)
    {
        // Checks performed here:
        //  Grab enabled and prompt enabled
        //  Account can make a call
        //  VoIP state is idle
        //  Native call is in progress
        //  Network operator match
        Account acc = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
        if (acc == null)
        {
            Log.e(TAG, "No valid primary account!");
            return false;
        }

        boolean isEnabledInSettings;
        // With the Genband feature the per-account setting decides; otherwise the global setting
        // does.
        if (BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureGenband))
            isEnabledInSettings = acc.getBool(EAccountSetting.GenbandAccGrabCallEnabled);
        else
            isEnabledInSettings = BriaGraph.INSTANCE.getSettings().getBool(ESetting.GrabCallEnabled);

        // Check whether user wants to be asked about grabbing an active bridge call
        boolean isPromptEnabled = BriaGraph.INSTANCE.getSettings().getBool(ESetting.GrabCallPrompt);

        if (isEnabledInSettings && isPromptEnabled && accountCanMakeCall(acc, aContext) && BriaGraph.INSTANCE.getPhoneCtrl().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle
                && BriaGraph.INSTANCE.getPhoneCtrl().isNativeCallInProgress()) {
            
            TelephonyManager tm = (TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm.getNetworkOperator();
            String name = BriaGraph.INSTANCE.getSettings().getStr(ESetting.NetworkOperatorNumericName);
            // The current network operator code must equal the configured one; if either is empty,
            // no dialog appears.
            if (!TextUtils.isEmpty(op) && !TextUtils.isEmpty(name) && op.equals(name)) {
                final Account account = acc;
                AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
                CreateDialogThreadCheck.check();
                builder.setMessage(LocalString.getBrandedString(aContext, aContext.getString(aNumberResId)))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> {
                dialog.dismiss();
                BriaGraph.INSTANCE.getPhoneCtrl().pushToVoIP(account);
                })
                .setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int id) -> {
                dialog.dismiss();
                })
                .create().show();

                // Dialog was shown
                return true;

            }
        }
        return false;
    } // checkCallGrab()

    
    /**
     * The account must be enabled and registered. On a non-mobile network that is enough. On
     * mobile data, both global settings and the account's own mobile-data and VoIP permissions
     * must allow calls.
     */
    private static boolean accountCanMakeCall(Account aAcc, Context aContext) {
        if (aAcc == null) {
            return false;
        }
        
        if (aAcc.isEnabled() && aAcc.getState() == ERegistrationState.Registered) {
            final NetworkStateReceiver.ENetworkType type = BriaGraph.INSTANCE.getNetworkStateReceiver().getActiveNetworkEvent().getNetworkType();
            final boolean can3gInSettings = BriaGraph.INSTANCE.getSettings().getBool(ESetting.Allow3gCall) 
                                            && BriaGraph.INSTANCE.getSettings().getBool(ESetting.AllowVoipCalls);
            final boolean can3gInAccount =  aAcc.getData().isMobileDataAllowed(Settings.get(aContext)) 
                                            && aAcc.getData().getAllowVoipCallAcc(aContext);
            return type != NetworkStateReceiver.ENetworkType.MOBILE || (can3gInSettings && can3gInAccount);
        }
        
        return false;
    } // accountCanMakeCall()

} // class VerificationUtils

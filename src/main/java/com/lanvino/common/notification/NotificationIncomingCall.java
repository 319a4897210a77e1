/*
 * Shows, silences and removes the notifications for incoming calls. It listens to the calls API,
 * posts a notification when a non-auto-answered incoming call arrives, and cancels it when the
 * call becomes active or ends. From Android O the constructor sets up four notification channels:
 * ringing and silent, each with and without heads-up. It also attaches a settings observer that
 * swaps a ringing channel for one with a new ID when the ringtone setting no longer matches the
 * channel's sound. Screen-off broadcasts, a flip-to-silence gravity listener and quick-response
 * events record the call ID they affect in shared fields, and updateIncomingPhoneNotification
 * reads those fields to re-post that call on a silent channel. Answer and decline taps return as
 * service intents that handleAction routes to the calls API or the phone controller, and destroy
 * undoes the constructor's registrations.
 */
package com.lanvino.common.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.FindContactResult;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.presence.EPresenceStatus;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.metrics.PerfLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.android.SystemServices;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.branding.Branding;
import com.lanvino.common.uiframework.helpers.CallUiActive;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.FriendUtils;

import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.Set;

/**
 * Built package-private by its owner, which must call destroy to drop the calls-API listener, the
 * screen receiver and the Rx subscriptions that the constructor sets up.
 */
public class NotificationIncomingCall implements ICallsApiListener {
    private static final String TAG = "NotificationIncomingCall";

    /**
     * Extra keys carrying the call ID in the answer and decline service intents built in
     * updateIncomingPhoneNotification and read back in handleAction, where a missing extra reads
     * as 0.
     */
    private static final String NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA";
    private static final String NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA";

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final OwnPresenceManager mOwnPresenceManager;
    private final Settings mSettings;
    private final PhoneController mPhoneC;
    private final Branding mBranding;
    private final IAccounts mAccounts;
    private final SystemServices mSystemServices;

    private final SensorManager mSensorManager;
    private final Disposable mCallUIActive;
    /**
     * Latest value from CallUiActive, kept by the subscription in the constructor; onNewCall reads
     * it to decide whether a matched contact name may replace the call's display name.
     */
    private Boolean mIsCallUIActive;
    private final Disposable mQuickRensponseActive;
    private final Disposable callsApiDisposable;
    /**
     * Set asynchronously when CallsApiExistenceNotifier emits; the screen-off receiver, the sensor
     * listener, handleAction, destroy and notification building all dereference it, so they rely
     * on that emission having arrived.
     */
    private CallsApiImpl callsApiImpl;
    /**
     * These three call IDs are marked by quick response, screen off and the shush gesture, with -1
     * meaning no call; none is reset in this class, so a mark changes only later posts for that
     * same call ID.
     */
    private int mQuickResponseChosenForCallId = -1;
    private int mSilencedCallId = -1;
    private int mShushedCallId = -1;

    /**
     * Orientation states written by the gravity listener; None is the value restored after a call
     * ends.
     */
    public enum ESensorDevice {
        None, FaceDown, FaceUp
    }

    /**
     * Null until the first gravity event arrives; a shush needs a FaceUp reading followed by a
     * FaceDown one.
     */
    private ESensorDevice mCurrentFacing;
    /**
     * Held in a field so that this object keeps a reference to the observer while it is attached
     * through attachWeakObserver.
     */
    private ISettingsObserver mSettingsRingtoneObserver;


    NotificationIncomingCall(Context context,
                             IAccounts accounts,
                             NotificationManagerCompat manager,
                             NotificationChannelGroups notificationChannelGroups,
                             OwnPresenceManager ownPresenceManager,
                             PhoneController phoneC,
                             Branding branding,
                             SystemServices systemServices) {
        mAppContext = context;
        mAccounts = accounts;
        mNotificationManager = manager;
        mOwnPresenceManager = ownPresenceManager;
        mPhoneC = phoneC;
        mBranding = branding;
        mSystemServices = systemServices;
        mSettings = Settings.get(context);
        // Registers this object as a calls-API listener once an implementation is published;
        // errors from the stream go to CrashInDebug instead of the subscriber.
        this.callsApiDisposable = CallsApiExistenceNotifier.INSTANCE.getFlowable().subscribe(callsApiImpl -> {
            this.callsApiImpl = callsApiImpl;
            this.callsApiImpl.addListener(this);

            Log.d(TAG, "added calls api listener");
        }, e -> CrashInDebug.with(TAG, e));

        // May be null; every registration and unregistration of the gravity listener checks for
        // that first.
        mSensorManager = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);

        // The receiver is registered once here and unregistered only in destroy.
        listenForScreenTurningOff();

        // replace a stale chromebook ringtone setting with the default one
        checkAndCorrectRingtoneSetting();

        // Notification channels exist only from API 26; below that, sound and vibration are set on
        // each notification in updateIncomingPhoneNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // remove the legacy incoming call channels
            mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id");
            mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id_updated");
            //Incoming call notification
            CharSequence incomingCallsChannelName = mAppContext.getString(R.string.tNotificationChannelIncomingCallsTitle);

            // The ringing channel's ID is the integer stored in IncomingCallChannelId, which
            // deleteOldAndCreateNewChannel bumps on each ringtone change; a stored 5, for example,
            // gives channel "5".
            String mInComingCallsChannelId = Integer.toString(mSettings.getInt(ESetting.IncomingCallChannelId));

            Log.d(TAG,"NotificationIncomingCall: creating new channel with id: " + mInComingCallsChannelId );
            // Creating a channel whose ID already exists leaves its sound and vibration as they
            // were, with Android updating only fields such as the name, which is why a ringtone
            // change needs a new ID rather than this call.
            NotificationChannel incomingCallChannel = new NotificationChannel(mInComingCallsChannelId,
                    incomingCallsChannelName,
                    NotificationManager.IMPORTANCE_HIGH);

            incomingCallChannel.enableVibration(true);
            // The leading 0 starts vibration at once, and the remaining values alternate between
            // one-second vibrate and one-second pause segments.
            long pattern[] = {0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
            incomingCallChannel.setVibrationPattern(pattern);
            incomingCallChannel.enableLights(true);
            Uri ringtoneUri;
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            // On Chromebooks the app's own ringtone URI is used instead of the Ringtone setting;
            // the same ringtoneUri is reused for the channel without heads-up below.
            if (Utils.System.isChromebook(mAppContext)) {
                ringtoneUri = Uri.parse(Utils.getAppRingtoneUriStr(mAppContext));
                incomingCallChannel.setSound(ringtoneUri, audioAttributes);
            } else {
                ringtoneUri = Uri.parse(mSettings.getStr(ESetting.Ringtone));
                incomingCallChannel.setSound(ringtoneUri, audioAttributes);
                Log.d(TAG,"NotificationIncomingCall: ringtone settings: " + mSettings.getStr(ESetting.Ringtone));
            }



            incomingCallChannel.setGroup(notificationChannelGroups.getIncomingCalls().getGroupId());
            Log.d(TAG,"NotificationIncomingCall: create channel : " + incomingCallChannel.getId() + " ,ringtone settings: " + mSettings.getStr(ESetting.Ringtone));

            mNotificationManager.createNotificationChannel(incomingCallChannel);


            // Legacy fixed IDs of the no-heads-up channel. Its current ID is a string setting
            // because deleteOldAndCreateNewChannel gives it a "withoutHeadsUpId" prefix.
            mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id");
            mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id_updated");
            //Incoming call notification (headsUp notification disabled)
            CharSequence withoutHeadsUpChannelName = mAppContext.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle);

            String mIncomingCallsWithoutHeadsUpChannelId = mSettings.getStr(ESetting.WithoutHeadsUpChannelId);
            Log.d(TAG,"NotificationIncomingCall: creating new channel without headsUp with id: " + mIncomingCallsWithoutHeadsUpChannelId );
            // IMPORTANCE_DEFAULT makes sound but does not peek as a heads-up, which is what
            // separates this channel from the ringing one above, whose importance is high.
            NotificationChannel incomingCallChannelWithoutHeadsUp = new NotificationChannel(mIncomingCallsWithoutHeadsUpChannelId,
                    withoutHeadsUpChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            incomingCallChannelWithoutHeadsUp.enableVibration(true);
            incomingCallChannelWithoutHeadsUp.enableLights(true);
            incomingCallChannelWithoutHeadsUp.setShowBadge(false);
            incomingCallChannelWithoutHeadsUp.setVibrationPattern(pattern);
            AudioAttributes audioAttributes2 = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            incomingCallChannelWithoutHeadsUp.setSound(ringtoneUri, audioAttributes2);
            incomingCallChannelWithoutHeadsUp.setGroup(notificationChannelGroups.getIncomingCalls().getGroupId());

            mNotificationManager.createNotificationChannel(incomingCallChannelWithoutHeadsUp);

            // Fires on changes to Ringtone or NotificationsUseHeadsUp and compares the stored
            // channels' sounds with the Ringtone setting. An app cannot change a channel's sound
            // after creation, so a mismatch is resolved by recreating the channel under a new ID.
            mSettingsRingtoneObserver = new ISettingsObserver() {
                @Override
                public void onSettingsChanged(Set<ESetting> settings) {

                    if (settings.contains(ESetting.Ringtone) || settings.contains(ESetting.NotificationsUseHeadsUp)) {
                        Log.d(TAG,"onSettingsChanged: ringtone : " + mSettings.getStr(ESetting.Ringtone) +
                                " NotificationsUseHeadsUp: "+ mSettings.getBool(ESetting.NotificationsUseHeadsUp));

                        //get incoming call notification channel id
                        String incomingNotificationChannelIdStr = Integer.toString(mSettings.getInt(ESetting.IncomingCallChannelId));

                        // A null result means no channel exists under the stored ID; the observer
                        // then returns, which also skips the no-heads-up check further down.
                        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(incomingNotificationChannelIdStr);
                        Log.d(TAG, "Current incoming notificationChannel id: " + incomingNotificationChannelIdStr);
                        if (notificationChannel == null) {
                            Log.d(TAG, "Current incoming NotificationChannel is null, id: " + incomingNotificationChannelIdStr);
                            return;
                        }

                        // A channel without sound always counts as different; otherwise the URI's
                        // string form is compared with the raw setting text, so any spelling
                        // difference triggers a recreate.
                        if (notificationChannel.getSound() == null ||
                                !notificationChannel.getSound().toString().equals(mSettings.getStr(ESetting.Ringtone))) {
                            Log.d(TAG,"NotificationIncomingCall: deleteOldAndCreateNewChannel for incoming channel");
                            // For the main channel this increments IncomingCallChannelId, and the
                            // no-heads-up branch below then adds one to the new value for its own
                            // ID.
                            deleteOldAndCreateNewChannel(incomingNotificationChannelIdStr,false);
                        }


                        /*
                         * Flow:
                         * 1. User changes ringtone in Settings (Android Pie and above) or until (below
                         *    Android Pie) or preferences (Advanced Prefernces), we compare that
                         *    ringtone with existing incoming calls notification channel's ringtone.
                         * 2. If there is a difference we
                         *      2.1 Delete existing incoming calls notification channel and create
                         *      2.2 New channel with the new ID (we need to do this because of Android
                         *          Sound setting restriction).
                         *      2.3 Update the shared preference with the new incoming call notification
                         *          channel ID.
                         * 3. After that if the user has disabled heads-up notification, then
                         * 4. We follow the 1. step, 2. step, but for 'without heads up notification'
                         *    incoming calls.
                         * */
                        if (!mSettings.getBool(ESetting.NotificationsUseHeadsUp)) {
                            Log.d(TAG, "onSettingsChanged: NotificationsUseHeadsUp : " + mSettings.getStr(ESetting.NotificationsUseHeadsUp));

                            //get incoming call (without headsUp) notification channel id
                            String incomingWithoutHeadsUpChannelIdStr = mSettings.getStr(ESetting.WithoutHeadsUpChannelId);

                            NotificationChannel withoutHeadsUpnotificationChannel = mNotificationManager.getNotificationChannel(incomingWithoutHeadsUpChannelIdStr);
                            Log.d(TAG, "without headsUp notificationChannel id: " + incomingWithoutHeadsUpChannelIdStr);
                            if (withoutHeadsUpnotificationChannel == null) {
                                Log.d(TAG, "without headsUp notificationChannel is null, id: " + incomingWithoutHeadsUpChannelIdStr);
                                return;
                            }
                            //catch case - check ringtone and current settings ringtone
                            if (withoutHeadsUpnotificationChannel.getSound() != null && withoutHeadsUpnotificationChannel.getSound().toString().equals(mSettings.getStr(ESetting.Ringtone))) {
                                Log.d(TAG, "WithOut HeadsUp Channel sound and ringtone setting are same, no need to update channel");
                                return;
                            }

                            Log.d(TAG,"without headsUp NotificationChannel: " + withoutHeadsUpnotificationChannel);

                            // Example: with IncomingCallChannelId at 5 and both channels stale,
                            // the main channel becomes "6", the setting is stored as 6, and this
                            // channel becomes "withoutHeadsUpId7".
                            deleteOldAndCreateNewChannel(incomingWithoutHeadsUpChannelIdStr,true);
                        }
                    }
                }
            };
            // Changes to any other setting never reach this observer, so the channels are left
            // alone.
            mSettings.attachWeakObserver(mSettingsRingtoneObserver, EnumSet.of(ESetting.Ringtone, ESetting.NotificationsUseHeadsUp));


            //Silence Incoming call notification
            CharSequence silentChannelName = mAppContext.getString(R.string.tNotificationChannelSilentIncomingCallsTitle);
            // The silent channels have fixed IDs and no sound or vibration, so they keep the same
            // settings at every start and never need a new ID.
            NotificationChannel silentChannel = new NotificationChannel("incoming_calls_silent_channel_id",
                    silentChannelName,
                    NotificationManager.IMPORTANCE_HIGH);
            silentChannel.enableVibration(false);
            silentChannel.enableLights(false);
            // A null sound makes the channel silent; the channel's own default audio attributes
            // are passed back unchanged.
            silentChannel.setSound(null,silentChannel.getAudioAttributes());
            silentChannel.setGroup(notificationChannelGroups.getIncomingCalls().getGroupId());
            mNotificationManager.createNotificationChannel(silentChannel);


            //Silence Incoming call notification (headsup disabled)
            CharSequence silentWithoutHeadsUpChannelName = mAppContext.getString(R.string.tNotificationChannelSilenceIncomingCallsWithoutHeadsUpTitle);
            NotificationChannel silentWithoutHeadsUpChannel = new NotificationChannel("incoming_calls_silent_without_headsup_channel_id",
                    silentWithoutHeadsUpChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            silentWithoutHeadsUpChannel.enableVibration(false);
            silentWithoutHeadsUpChannel.enableLights(false);
            silentWithoutHeadsUpChannel.setShowBadge(false);
            silentWithoutHeadsUpChannel.setSound(null,audioAttributes2);
            silentWithoutHeadsUpChannel.setGroup(notificationChannelGroups.getIncomingCalls().getGroupId());

            mNotificationManager.createNotificationChannel(silentWithoutHeadsUpChannel);

        }

        // Keeps mIsCallUIActive current for onNewCall; errors go to CrashInDebug.
        mCallUIActive = CallUiActive.INSTANCE.getObservable().subscribe(event -> {
            mIsCallUIActive = event;
        }, e -> CrashInDebug.with(TAG, e));

        // When a quick response is chosen, the current incoming call is marked and re-posted, and
        // the first type check in updateIncomingPhoneNotification then routes it to the silent
        // no-heads-up channel. Without an incoming call only a warning is logged.
        mQuickRensponseActive = QuickRensponseActive.INSTANCE.getObservable().subscribe(event -> {
            Log.d(TAG, "Quick response chosen.");
            CallInfo incomingCall = callsApiImpl.getIncomingCall();
            if (incomingCall == null) {
                Log.w(TAG, "No call.");
                return;
            }
            mQuickResponseChosenForCallId = incomingCall.getCallId();
            Log.d(TAG, "Call id: " + mQuickResponseChosenForCallId);
            updateIncomingPhoneNotification(incomingCall);
        }, e -> CrashInDebug.with(TAG, e));
    }

    /**
     * Replaces a channel with a copy under a new ID and the current Ringtone sound, copying name,
     * importance, vibration, lights, DND bypass, badge and group from the old one. Nothing happens
     * if the old ID has no channel. The new number always comes from IncomingCallChannelId + 1;
     * only the main channel stores that number back, while the no-heads-up channel stores the
     * prefixed string.
     */
    private void deleteOldAndCreateNewChannel(String oldChannelIdStr, boolean withoutHeadsUp) {
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(oldChannelIdStr);
        Log.d(TAG, "Recreate notificationChannel id: " + oldChannelIdStr);
        if (notificationChannel == null) {
            Log.d(TAG, "Recreate notificationChannel is null, id: " + oldChannelIdStr);
            return;
        }

        mNotificationManager.deleteNotificationChannel(oldChannelIdStr);
        String channelName = notificationChannel.getName().toString();

        // Example: a stored 6 gives 7, used as "7" for the main channel or as "withoutHeadsUpId7"
        // for the no-heads-up channel, whose branch leaves IncomingCallChannelId at 6.
        int newChannelID = mSettings.getInt(ESetting.IncomingCallChannelId) + 1;
        String newChannelIDStr;
        if (!withoutHeadsUp) {
            //increment notification channel id
            mSettings.set(ESetting.IncomingCallChannelId, newChannelID);
            newChannelIDStr = Integer.toString(newChannelID);
        } else {
            newChannelIDStr = "withoutHeadsUpId" + newChannelID;
            //  incoming without headsUp call notification channel id
            mSettings.set(ESetting.WithoutHeadsUpChannelId, newChannelIDStr);
        }

        Log.d(TAG,"deleteOldAndCreateNewChannel: newChannelID: " + newChannelIDStr);

        NotificationChannel newChannel = new NotificationChannel(newChannelIDStr,
                channelName,
                notificationChannel.getImportance());
        newChannel.setVibrationPattern(notificationChannel.getVibrationPattern());
        newChannel.enableVibration(notificationChannel.shouldVibrate());
        newChannel.enableLights(notificationChannel.shouldShowLights());

        Uri customRingtoneUri;
        // An empty Ringtone setting is turned into a null sound, so the new channel is silent
        // instead of holding a parsed empty URI.
        if (mSettings.getStr(ESetting.Ringtone).isEmpty()) {
            customRingtoneUri = null;
        } else {
            customRingtoneUri = Uri.parse(mSettings.getStr(ESetting.Ringtone));
        }

        Log.d(TAG,"onSettingsChanged: customRingtoneUri: " + customRingtoneUri);

        // Audio attributes come from the old channel, so the ringtone usage set when the channel
        // was first created carries across each recreation.
        newChannel.setSound(customRingtoneUri, notificationChannel.getAudioAttributes());
        newChannel.setBypassDnd(notificationChannel.canBypassDnd());
        newChannel.setShowBadge(notificationChannel.canShowBadge());
        newChannel.setGroup(notificationChannel.getGroup());

        Log.d(TAG,"new Channel: " + newChannel);
        mNotificationManager.createNotificationChannel(newChannel);

        Log.d(TAG, "onSettingsChanged: old incoming channel deleted and new is created with id: " + newChannel.getId());

    }

    /**
     * Called before the channels are built so that they pick up the corrected value; only a
     * setting ending in "chromebook_ringtone" is replaced with the default from SettingDefaults.
     */
    private void checkAndCorrectRingtoneSetting() {
        Log.d(TAG, "checkAndCorrectRingtoneSetting: current Ringtone settings: " + mSettings.getStr(ESetting.Ringtone));
        if (mSettings.getStr(ESetting.Ringtone).endsWith("chromebook_ringtone")) {
            Log.d(TAG, "checkAndCorrectRingtoneSetting: set correct ringtone: " + SettingDefaults.get(mAppContext).getStr(ESetting.Ringtone));
            mSettings.set(ESetting.Ringtone, SettingDefaults.get(mAppContext).getStr(ESetting.Ringtone));
        }
    }

    /**
     * Undoes the constructor's calls-API listener, screen receiver and three Rx subscriptions. The
     * gravity listener is not touched here; answer, decline and call end unregister it.
     */
    void destroy() {
      callsApiImpl.removeListener(this);
      mAppContext.unregisterReceiver(mScreenOff);
      mQuickRensponseActive.dispose();
      mCallUIActive.dispose();
      callsApiDisposable.dispose();
    }

    /**
     * Handles the answer and decline actions sent by the notification's service PendingIntents; a
     * null intent, a null action or any other action does nothing.
     */
    void handleAction(Intent intent) {
        if (intent == null) return;
        if (intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "NOTIFICATION_ANSWER_CALL":
                // The call ID is used only to cancel this call's notifications; the answer itself
                // goes to callsApiImpl.answer() without an ID.
                int answerCallId = intent.getIntExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, 0);
                // All four types are cancelled because the call may have been posted under any of
                // them, depending on silencing, heads-up and active-call state.
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(answerCallId),
                        ENotificationType.IncomingCall,
                        mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(answerCallId),
                        ENotificationType.IncomingCallSilent,
                        mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(answerCallId),
                        ENotificationType.IncomingCallWithoutHeadsUp,
                        mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(answerCallId),
                        ENotificationType.IncomingCallSilentWithoutHeadsUp,
                        mNotificationManager);
                // Stops flip to silence once the call is handled, so turning the phone over
                // afterwards cannot shush it.
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }

                callsApiImpl.answer();

                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
                // context such as the application context used here; CLEAR_TOP brings an existing
                // call activity to the top instead of stacking another.
                Intent i = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                i.setAction(Intent.ACTION_VIEW);
                i.putExtra("AVOID_WIZARD", true);
                // If the activity cannot start, the failure is logged and the call stays answered.
                try {
                    Log.d(TAG, "Starting activity: " + i);
                    mAppContext.startActivity(i);
                } catch (Exception e) {
                    Log.fail(TAG, "", e);
                }

                // ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade and other system
                // dialogs so that the call screen is not covered.
                Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(closeDialogsIntent);
                break;
            case "NOTIFICATION_DECLINE_CALL":
                int declineCallId = intent.getIntExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declineCallId),
                        ENotificationType.IncomingCall,
                        mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declineCallId),
                        ENotificationType.IncomingCallSilent,
                        mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declineCallId),
                        ENotificationType.IncomingCallWithoutHeadsUp,
                        mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declineCallId),
                        ENotificationType.IncomingCallSilentWithoutHeadsUp,
                        mNotificationManager);
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }

                // Unlike answer, decline goes through the phone controller and passes the call ID.
                mPhoneC.incomingVoipCallDeclined(declineCallId);
                break;
        }
    }

    /**
     * Chooses the pre-O notification sound: the matched contact's ringtone, else the Ringtone
     * setting. A URI containing "/external/" becomes the tSilentRingtone string when
     * READ_EXTERNAL_STORAGE is not granted.
     */
    private String prepareRingtoneUri() {
        String ringToneUri = "";
        CallInfo incomingCall = callsApiImpl.getIncomingCall();
        if (incomingCall != null) {
            // The lookup uses the call's search data; a null result or a result with no legacy
            // contact leaves the setting's default in place.
            FindContactResult result = BriaGraph.INSTANCE.findContactByNumber(incomingCall.getSearchData());
            Contact contact = result == null ? null : result.getLegacyContactResult();
            if (contact != null) {
                ringToneUri = contact.getRingToneUri();
            }
        }
        if (TextUtils.isEmpty(ringToneUri)) {
            Log.d(TAG, "playRingtone: using default ringtone, " +
                    "no ringtone found for user = " + (incomingCall == null ? "incomingCall is null" : incomingCall.getRemoteUser()));
            ringToneUri = mSettings.getStr(ESetting.Ringtone);
        }
        if (ringToneUri.contains("/external/")) {
            if (!PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ringToneUri = mAppContext.getString(R.string.tSilentRingtone);
            }
        }
        return ringToneUri;
    }

    /**
     * Registered for screen on, screen off and user present, but acts only on screen off while an
     * incoming call exists. It marks that call as silenced and re-posts it, so it moves to the
     * silent no-heads-up channel.
     */
    private final BroadcastReceiver mScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallInfo incomingCall = callsApiImpl.getIncomingCall();
            if (incomingCall == null) {
                return;
            }

            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d(TAG, "onReceive: ACTION_SCREEN_OFF");
                mSilencedCallId = incomingCall.getCallId();
                Log.d(TAG, "Incoming call id: " + mSilencedCallId);
                // Up to API 24 the two sounding types are cancelled before the re-post; on later
                // versions the re-post happens without that cancel.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                            ENotificationType.IncomingCall,
                            mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                            ENotificationType.IncomingCallWithoutHeadsUp,
                            mNotificationManager);
                }
                updateIncomingPhoneNotification(incomingCall);
            }
        }
    };

    /**
     * Gravity listener registered for each incoming call in onNewCall. It records orientation in
     * mCurrentFacing and treats a change from FaceUp to FaceDown during an incoming call as the
     * shush gesture.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            boolean devicePortrait = true;
            // The default gravity sensor is looked up on every event and compared by identity, so
            // events from any other sensor are ignored.
            Sensor mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

            if(event.sensor == mGravity) {
                // Get the change of the z-axis gravity value
                devicePortrait = event.values[2] < -9.316318F;

                if(devicePortrait) {
                    // Only a FaceUp-to-FaceDown transition triggers the gesture; further face-down
                    // events keep mCurrentFacing at FaceDown and do nothing more.
                    if (mCurrentFacing == ESensorDevice.FaceUp) {

                        Log.d(TAG, "Shush gesture.");
                        CallInfo incomingCall = callsApiImpl.getIncomingCall();
                        if (incomingCall != null) {
                            // The call is recorded as shushed before FlipToSilence is checked, so
                            // a later re-post, such as one from quick response or screen off, can
                            // still use the shushed branch.
                            mShushedCallId = incomingCall.getCallId();
                            Log.d(TAG, "onSensorChanged: turn off the sound and vibration");
                            // Up to API 24 with FlipToSilence on, IncomingCall,
                            // IncomingCallWithoutHeadsUp and IncomingCallSilentWithoutHeadsUp are
                            // cancelled, while IncomingCallSilent is left.
                            if (mSettings.getBool(ESetting.FlipToSilence) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                                        ENotificationType.IncomingCall,
                                        mNotificationManager);
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                                        ENotificationType.IncomingCallWithoutHeadsUp,
                                        mNotificationManager);
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                                        ENotificationType.IncomingCallSilentWithoutHeadsUp,
                                        mNotificationManager);
                            }

                            // The call is still marked as shushed even when FlipToSilence is off;
                            // only the cancel and re-post on a silent channel are skipped.
                            if (mSettings.getBool(ESetting.FlipToSilence)) {
                                // The one-second delay runs on the main looper. The re-post then
                                // picks a silent type because mShushedCallId matches:
                                // IncomingCallSilent when heads-up is on and the call activity is
                                // not shown, otherwise IncomingCallSilentWithoutHeadsUp.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    // re-post the notification, now on a silent channel
                                    updateIncomingPhoneNotification(incomingCall);
                                }, 1000);
                            } else {
                                Log.d(TAG, "onSensorChanged: Flip to silence is turned off, don't silence ringing");
                            }
                        }
                    }

                    if (mCurrentFacing != ESensorDevice.FaceDown) {
                        Log.i(TAG, "DOWN");
                        mCurrentFacing = ESensorDevice.FaceDown;
                    }
                }
                else { // devicePortrait
                    if (mCurrentFacing != ESensorDevice.FaceUp) {
                        Log.i(TAG, "UP");
                        mCurrentFacing = ESensorDevice.FaceUp;
                    }
                }
            } // TYPE_GRAVITY event
        } // onSensorChanged

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Builds and posts, or re-posts, the notification for one call. It picks a type from the
     * silencing fields, the heads-up setting and the active-call state, maps that type to a
     * channel ID, and below API 26 sets sound and vibration on the notification itself. The
     * notification ID is derived from the call ID, so each re-post for a call uses the same ID.
     */
    private void updateIncomingPhoneNotification(CallInfo callInfo) {
        // Update the notification for this calls information.
        if (callInfo == null) {
            Log.e(TAG, "No call info.");
            return;
        }

        Log.d(TAG,"updateIncomingPhoneNotification for call id: " + callInfo.getCallId());

        boolean isCallActivityShown = false;
        // When the focused activity is the call activity, posting is skipped unless the call is
        // shushed; isCallActivityShown also steers the shushed branch of the type choice below.
        AbstractActivity focusedActivity = AbstractActivity.getFocusedActivity();
        if (focusedActivity != null && focusedActivity.getClass() == ModuleClassFinder.instance.getCallActivityClass()) {
            isCallActivityShown = true;

            // A shushed call keeps its notification even while the call activity is shown
            if (callInfo.getCallId() != mShushedCallId) {
                Log.d(TAG, "Call activity is shown, skipping notification.");
                return; //don't show incoming call notifications while Call Screen activity is active
            }
        }

        String displayName;
        // Only a remote name exactly equal to "Anonymous" is swapped for the localized string; a
        // null name stays null.
        if (callInfo.getRemoteDisplayName() != null &&
                callInfo.getRemoteDisplayName().equals("Anonymous")) {
            displayName = mAppContext.getString(R.string.tAnonymous);
        } else {
            displayName = callInfo.getRemoteDisplayName();
        }

        // With ShowNumberInNotification on, the unSipified remote URI, passed through removeDomain
        // unless ShowUriDomain is set, goes in front of the name with a space, so number N and
        // name D give "N D".
        if (mSettings.getBool(ESetting.ShowNumberInNotification)) {
            String number = SipAddressUtils.unSipify(callInfo.getRemoteUri());
            if (mSettings.getBool(ESetting.ShowUriDomain)) {
                // 'sip:' part cut out by SipAddressUtils.unSipify
            } else {
                number = SipAddressUtils.removeDomain(number);
            }
            displayName = number + " " + displayName;
        }
        Log.d(TAG, "updateIncomingPhoneNotification: contentText: " + displayName);

        String notificationTitleText = callInfo.isIncomingVideoCall() ?
                mAppContext.getString(R.string.tIncomingVideoCall) :
                mAppContext.getString(R.string.tIncomingAudioCall);

        int id;

        // Use silent channel if:
        // * User chose to silence this call - mSilencedCallId == callId
        // * User hit quick response - mQuickResponseChosenForCallId == callId
        // * User shushed this call - mShushedCallId == callId (if heads up disabled, or call activity is visible)
        // * Default select IncomingCall type that potentially uses HeadsUp even if settings say differently
        ENotificationType notificationType;
        // The checks run in a fixed order: quick response first, then silenced, then shushed. For
        // example, call 7 that is both silenced and shushed gets IncomingCallSilentWithoutHeadsUp,
        // because the silenced check comes first.
        if (mQuickResponseChosenForCallId == callInfo.getCallId()) {
            notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
        } else if (mSilencedCallId == callInfo.getCallId()) {
            notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
        } else if (mShushedCallId == callInfo.getCallId()) {
            if (mSettings.getBool(ESetting.NotificationsUseHeadsUp) && !isCallActivityShown) {
                notificationType = ENotificationType.IncomingCallSilent;
            } else {
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
            }
        } else {
            // mustUseHeadsUp can force the heads-up type even when the NotificationsUseHeadsUp
            // setting is off.
            if (mSettings.getBool(ESetting.NotificationsUseHeadsUp) || mustUseHeadsUp()) {
                notificationType = ENotificationType.IncomingCall;
            } else {
                notificationType = ENotificationType.IncomingCallWithoutHeadsUp;
            }
        }
        Log.d(TAG, "Selected notification type: " + notificationType);

        id = NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId());
        Log.d(TAG,"updateIncomingPhoneNotification: call status: " + callInfo.getState() + " notificationID = "+ id);

        // When another call is already active, a sounding type becomes its silent counterpart with
        // the same heads-up choice, so IncomingCallWithoutHeadsUp becomes
        // IncomingCallSilentWithoutHeadsUp.
        if (callsApiImpl.getActiveCall() != null) {
            Log.d(TAG, "updateIncomingPhoneNotification: if there is an active call, do not sound and vibrate");
            if (notificationType == ENotificationType.IncomingCall) {
                notificationType = ENotificationType.IncomingCallSilent;
            }
            if (notificationType == ENotificationType.IncomingCallWithoutHeadsUp) {
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
            }
            Log.d(TAG, "updateIncomingPhoneNotification: notificationType = " + notificationType);
        }

        String channelID;
        switch (notificationType) {
            case IncomingCall:
                // The ringing channel IDs are read from settings at post time, so a channel
                // recreated by the settings observer is used straight away.
                channelID = Integer.toString(mSettings.getInt(ESetting.IncomingCallChannelId));
                break;
            case IncomingCallSilent:
                channelID = "incoming_calls_silent_channel_id";
                break;
            case IncomingCallWithoutHeadsUp:
                channelID = mSettings.getStr(ESetting.WithoutHeadsUpChannelId);
                break;
            case IncomingCallSilentWithoutHeadsUp:
                channelID = "incoming_calls_silent_without_headsup_channel_id";
                break;
            default:
                // Any other type is reported through CrashInDebug and falls back to the ringing
                // channel.
                CrashInDebug.with(TAG,"Unexpected type: " + notificationType);
                channelID = Integer.toString(mSettings.getInt(ESetting.IncomingCallChannelId));
                break;
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, channelID);

        builder.setShowWhen(false);
        // The notification is ongoing, so the user cannot swipe it away, unless the
        // NotificationsWearOS setting is on.
        if (!BriaGraph.INSTANCE.getSettings().getBool(ESetting.NotificationsWearOS)) {
            builder.setOngoing(true);
        }
        builder.setContentTitle(notificationTitleText);
        builder.setContentText(displayName);
        builder.setSmallIcon(R.drawable.ic_stat_notify_incall);

        // Per-notification sound and vibration are set only below API 26, only for the two
        // sounding types, and only when own presence is not DoNotDisturb; from API 26 the channel
        // supplies them.
        if ((notificationType == ENotificationType.IncomingCall ||
                notificationType == ENotificationType.IncomingCallWithoutHeadsUp)
                && mOwnPresenceManager.getPresence().getStatus() != EPresenceStatus.DoNotDisturb
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            boolean alertSound = mSettings.getBool(ESetting.PlayRingtone);
            boolean alertVibrate = mSettings.getBool(ESetting.Vibrate);

            // Up to API 23, vibration also requires the system's vibrate-when-ringing setting to
            // be 1; a missing value reads as 0, which turns vibration off.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                alertVibrate = alertVibrate &&
                        (android.provider.Settings.System.getInt(mAppContext.getContentResolver(),
                                android.provider.Settings.System.VIBRATE_WHEN_RINGING, 0) == 1);
            }

            // With more than one call in the phone controller, neither sound nor vibration is set.
            if (mPhoneC.getCallCount()>1) {
                alertSound = false;
                alertVibrate = false;
            }

            if (alertSound) {
                String uriString;
                if (Utils.System.isChromebook(mAppContext)) {
                    uriString = Utils.getAppRingtoneUriStr(mAppContext);

                } else {
                    uriString = prepareRingtoneUri();
                }
                if (!TextUtils.isEmpty(uriString)) {
                    // The sound plays on the notification stream; an empty URI string leaves the
                    // notification without a sound.
                    builder.setSound(Uri.parse(uriString), AudioManager.STREAM_NOTIFICATION);
                    Log.i(TAG,"playRingtone: ringtone uri = "+uriString);
                }
            }

            if (alertVibrate) {
                // Android will vibrate for us
                builder.setVibrate(new long[] { 0, 1000, 1000 });
            }

            Log.d(TAG, "alertSound: " + alertSound + ", alertVibrate: " + alertVibrate);
        }

        Intent activeCallIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
        builder.setColor(mBranding.getColorBrandTint().getValue());
        builder.setColorized(true);
        activeCallIntent.setAction("com.lanvino.voip.action.ACTIVE_CALL");
        // Tapping the body opens the call activity. The request code is the notification ID, and
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent before creating a new one.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext,
                id,
                activeCallIntent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setCategory(NotificationCompat.CATEGORY_CALL);

        // The full-screen intent and the action buttons are added only for the two heads-up types,
        // IncomingCall and IncomingCallSilent.
        if (notificationType == ENotificationType.IncomingCall ||
                notificationType == ENotificationType.IncomingCallSilent) {
            boolean interactive = mSystemServices.getPowerManager().isInteractive();
            Log.d(TAG, "updateIncomingPhoneNotification: isInteractive "+interactive);
            // While the device is interactive, the full-screen intent wraps an empty Intent
            // instead of the call activity; when it is not interactive, the intent points to the
            // call activity.
            Intent fullScreenCallIntent = interactive ? new Intent() :
                    new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
            builder.setFullScreenIntent(PendingIntent.getActivity(mAppContext,
                    id, fullScreenCallIntent, 0), true);

            boolean showAcceptAndDecline = true;

            // With FeatureGenband on, the primary account decides, or the incoming call's account
            // when there is no primary account; if FriendUtils.isCCCDEnabledForAccount holds for
            // it, the answer and decline buttons are left out.
            if (mSettings.getBool(ESetting.FeatureGenband)) {
                Account account = mAccounts.getPrimaryAccount();
                if (account == null && callsApiImpl.getIncomingCall() != null) {
                    account = mAccounts.getAccount(callsApiImpl.getIncomingCall().getAccountId());
                }

                if (account != null) {
                    if (FriendUtils.isCCCDEnabledForAccount(account, mAppContext)) {
                        showAcceptAndDecline = false;
                    }
                }
            }

            if (showAcceptAndDecline) {
                // Offer decline and answer actions on the notification
                Intent declineCallIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                declineCallIntent.setAction("NOTIFICATION_DECLINE_CALL");
                declineCallIntent.putExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, callInfo.getCallId());
                // The decline and answer PendingIntents share request code id but differ in
                // action, so Android keeps them apart; FLAG_UPDATE_CURRENT refreshes the call ID
                // extra in an existing one.
                PendingIntent piDecline = PendingIntent.getService(mAppContext,
                        id,
                        declineCallIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notification_dissmis, mAppContext.getString(R.string.tDecline), piDecline);

                Intent answerCallIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                answerCallIntent.setAction("NOTIFICATION_ANSWER_CALL");
                answerCallIntent.putExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, callInfo.getCallId());
                PendingIntent piAnswer = PendingIntent.getService(mAppContext,
                        id,
                        answerCallIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notification_answer, mAppContext.getString(R.string.tAnswer), piAnswer);
            }
        }

        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the notification's sound until it is cancelled or the user opens
        // the notification window.
        notification.flags |= Notification.FLAG_INSISTENT;

        NotificationHelper.postNotification(id, notification, mNotificationManager);
        // Records in NotificationHelper's active map which type was posted under this ID.
        NotificationHelper.addToActiveMap(notificationType, id);
    }

    /**
     * Returns true only on API 29 and later while the app is in the background and cannot draw
     * overlays. The caller then uses the heads-up type, which is the type that carries a
     * full-screen intent.
     */
    private boolean mustUseHeadsUp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && BriaGraph.INSTANCE.getBackgroundOrForegroundObservable().getCurrentState() == BackgroundOrForegroundState.Background
                && !BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays()) {
            return true;
        }
        return false;
    }

    /**
     * Screen on and user present are registered too, but mScreenOff acts only on screen off.
     */
    private void listenForScreenTurningOff() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mAppContext.registerReceiver(mScreenOff, filter);
    }

    /**
     * These listener events need no work here; notifications react only to new, updated and ended
     * calls.
     */
    @Override
    public void onActiveCallChanged(CallInfo activeCall) {
    }

    @Override
    public void onOutputChanged(EPhoneAudioOutput newOutput) {
    }

    @Override
    public void onCallUpdated(CallInfo callInfo) {
        // Once a call turns ACTIVE, all four incoming types for it are cancelled; other state
        // changes leave the notification in place.
        if (callInfo.getState() == ECallState.ACTIVE) {
            Log.d(TAG, "onCallUpdated: call state: " + callInfo.getState() + " notificationID: "+ NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()));
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                    ENotificationType.IncomingCall,
                    mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                    ENotificationType.IncomingCallSilent,
                    mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                    ENotificationType.IncomingCallWithoutHeadsUp,
                    mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                    ENotificationType.IncomingCallSilentWithoutHeadsUp,
                    mNotificationManager);
        }
    }

    @Override
    public void onNewCall(CallInfo newCall, boolean withVideo) {
        // Outgoing and auto-answered calls get no notification and no gravity listener.
        if (newCall.isIncoming() && !newCall.isAutoAnswer()) {
            Log.d(TAG,"onNewCall: call id:" + newCall.getCallId());
            // With CallerIdContactsMatching on, a matched contact's name replaces the remote
            // display name before posting, unless the call UI is active; a PerfLog trace times the
            // lookup.
            if (mSettings.getBool(ESetting.CallerIdContactsMatching)) {
                PerfLog.Trace trace = PerfLog.INSTANCE.startTrace("NotificationIncomingCall#ContactMatching");
                FindContactResult result = BriaGraph.INSTANCE.findContactByNumber(newCall.getSearchData());
                Contact contact = result == null ? null : result.getLegacyContactResult();
                trace.stopAndPrintToLog();
                if (contact != null) {
                    // Don't update the display name while the call UI is active
                    if (!mIsCallUIActive) {
                        newCall.setRemoteDisplayName(contact.getDisplayName());
                        Log.d(TAG, "onNewCall: contacts found, newCall id: " + newCall.getCallId());
                    } else {
                        Log.d(TAG, "onNewCall: contacts found, newCall id: " + newCall.getCallId() + "call UI is active, do not update incoming notif");
                    }
                }
            }

            // The call object may now carry the contact's name, which becomes the notification's
            // text.
            updateIncomingPhoneNotification(newCall);

            //Register gravity sensor to enable Flip to Silence
            if (mSensorManager != null) {
                Sensor mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                // Registered for each new incoming call; onCallEnded, answer and decline
                // unregister it.
                mSensorManager.registerListener(mSensorListener, mGravity, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onCallEnded(CallInfo callInfo, boolean playBusy) {
        // All four types are cancelled whatever the call's state, because an incoming notification
        // may still exist for a call that ends while ringing.
        Log.d(TAG, "onCallEnded: call state: " + callInfo.getState() + " notificationID: "+ NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()));
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                ENotificationType.IncomingCall,
                mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                ENotificationType.IncomingCallWithoutHeadsUp,
                mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                ENotificationType.IncomingCallSilentWithoutHeadsUp,
                mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                ENotificationType.IncomingCallSilent,
                mNotificationManager);

        //Unregister gravity sensor
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            // Resetting to None means the next call needs a fresh FaceUp reading before a FaceDown
            // reading counts as a shush.
            mCurrentFacing = ESensorDevice.None;
        }
    }

    @Override
    public void onCallRecordingStartRequested() {
    }

    @Override
    public void onCallRecordingStatusChanged() {
    }
}

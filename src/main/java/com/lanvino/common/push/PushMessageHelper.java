/*
 * Receives FCM push messages and manages the FCM registration token kept in settings. consume
 * parses a RemoteMessage and checks its sender against the configured project id. When they match,
 * it dispatches the flattened bundle, makes sure the controllers service runs, and routes
 * "imError" events to a use case. fetchPushToken obtains a token asynchronously, and savePushToken
 * stores it together with the app version code. getPushToken returns the stored token only while
 * the version still matches. Tokens saved before the application finishes initialising are kept in
 * static fields until saveExistingPushToken writes them out.
 */
package com.lanvino.common.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.messagingandpresence.UseCaseHandleErrorDeliveredByFcmForSipMessageSend;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.Single;

public final class PushMessageHelper {
    private static final String TAG = "PushMessageHelper";

    private static final int MAX_ATTEMPTS = 5;
    /**
     * Recomputed from ControllersService.get() on each startComponents call; set to true just
     * before the launch is posted.
     */
    private static volatile boolean serviceLaunched;

    /**
     * Hold a token and version code passed to savePushToken before app initialisation completes.
     * They are written to settings only by saveExistingPushToken.
     */
    private static String savedPushToken = "";
    private static int savedVersionCode;

    private static UseCaseHandleErrorDeliveredByFcmForSipMessageSend useCaseHandleErrorDeliveredByFcmForSipMessageSend() {
        return BriaGraph.INSTANCE.useCaseHandleErrorDeliveredByFcmForSipMessageSend();
    }

    /**
     * Entry point for each received message. Parsing always runs, but dispatch, service start and
     * error handling happen only when the sender equals the configured project id.
     */
    public static void consume(RemoteMessage remoteMessage, Context context) {
        Log.d(TAG, "consume [start]");

        ParsedPushMessage parsedPushMessage = ParsedPushMessage.parseFromRemoteMessage(remoteMessage);

        Log.i(TAG, "Parsed push message: " + parsedPushMessage);

        Bundle parsedPushMessageBundle = parsedPushMessage.toBundle();

        // String.valueOf turns a null sender into the text "null", so the comparison below never
        // throws.
        String from = String.valueOf(remoteMessage.getFrom());

        if (String.valueOf(getProjectId()).equals(from)) {
            PushMessageDispatcher.INSTANCE.dispatch(parsedPushMessageBundle);
            Log.i(TAG, "Dispatching message...");
            startComponents(context, parsedPushMessage);
            dispatch(remoteMessage);
        } else {
            Log.e(TAG, "Unknown sender: projectID: " + getProjectId() + " , from: " + from);
            Log.e(TAG, "Ignoring the Push notification");
        }
        Log.d(TAG, "consume [end]");
    }

    private static String getProjectId() {
        return BriaGraph.INSTANCE.getSettings().getStr(ESetting.PushGcmProjectId);
    }

    /**
     * Lazy: nothing runs until subscription. The Single always succeeds and never errors. It emits
     * the token, or an empty string when push is disabled, the push type is not "fcm", the token
     * is empty or the lookup fails.
     */
    public static Single<String> fetchPushToken(Context context) {
        return Single.create(emitter -> {
            final Settings settings = BriaGraph.INSTANCE.getSettings();
            if (!settings.getBool(ESetting.FeaturePush)) {
                Log.e(TAG, "Push feature is disabled, exiting");
                emitter.onSuccess("");
                return;
            }

            String pushType = settings.getStr(ESetting.PushType);
            if (!"fcm".equalsIgnoreCase(pushType)) {
                Log.e(TAG, "Push type is not FCM, exiting");
                emitter.onSuccess("");
                return;
            }

            Log.i(TAG, "About to register FCM...");

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String regid = instanceIdResult.getToken();
                            Log.d(TAG, "Push server registration ID just obtained");
                            if (!TextUtils.isEmpty(regid)) {
                                emitter.onSuccess(regid);
                            } else {
                                emitter.onSuccess("");
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w(TAG, "Push server registration ID could not be obtained: " + e);
                    // The availability check here only adds a log line; the result emitted is the
                    // same empty string either way.
                    int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                    if (resultCode != ConnectionResult.SUCCESS) {
                        Log.w(TAG, "Google play services not available: " + resultCode);
                    }
                    emitter.onSuccess("");
                }
            });
        });
    }

    /**
     * Returns the stored token only when it is non-empty and was saved under the current version
     * code; otherwise it returns "". It throws when the version code cannot be read.
     */
    public static String getPushToken(Context context) {
        final int versionCode = getVersionCode(context);
        if (versionCode == 0) {
            throw new RuntimeException("Version code cannot be null here");
        }

        Settings settings = BriaGraph.INSTANCE.getSettings();
        String registrationId = settings.getStr(ESetting.GcmRegistrationId);

        if (TextUtils.isEmpty(registrationId)) {
            return "";
        }

        int registeredVersion = settings.getInt(ESetting.GcmAppVersion);

        if (registeredVersion != versionCode) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        Log.i(TAG, "Found token from settings");
        return registrationId;
    }

    /**
     * Requires a non-null token and a readable version code. Before init completes the values are
     * only buffered in memory; afterwards both settings are written in one transaction.
     */
    public static void savePushToken(Context context, String pushRegistrationToken) {
        Preconditions.checkNotNull(pushRegistrationToken, "Push token must not be null here");

        int versionCode = getVersionCode(context);

        if (versionCode == 0) {
            throw new RuntimeException("Version code is 0");
        }

        if (!BriaApplication.getInstance().isBriaAppInitComplete()) {
            savedPushToken = pushRegistrationToken;
            savedVersionCode = versionCode;
        } else {

            Settings settings = BriaGraph.INSTANCE.getSettings();
            Settings.Transaction t = settings.startTransaction();

            // An empty token is committed with the Validator origin only when some network is
            // active; with no network it uses the transaction's default origin.
            if (TextUtils.isEmpty(pushRegistrationToken)) {
                if (BriaGraph.INSTANCE.getNetworkStateReceiver().getActiveNetworkEvent().getNetworkType() != NetworkStateReceiver.ENetworkType.NONE) {
                    t.useOrigin(ESettingDataOrigin.Validator);
                }
            }
            t.set(ESetting.GcmAppVersion, versionCode);
            t.set(ESetting.GcmRegistrationId, pushRegistrationToken);
            t.commitUpdates();
        }
    }

    /**
     * Meant to run after initialisation completes; does nothing unless savePushToken buffered both
     * a non-zero version code and a non-empty token.
     */
    public static void saveExistingPushToken() {
        if (savedVersionCode == 0 || savedPushToken.isEmpty()) {
            return;
        }

        Settings settings = BriaGraph.INSTANCE.getSettings();
        Settings.Transaction t = settings.startTransaction();

        if (TextUtils.isEmpty(savedPushToken)) {
            t.useOrigin(ESettingDataOrigin.Validator);
        }

        t.set(ESetting.GcmAppVersion, savedVersionCode);
        t.set(ESetting.GcmRegistrationId, savedPushToken);
        t.commitUpdates();
    }

    /**
     * Releases the incoming-call wake lock for every event except "tunnelInvite", then starts the
     * controllers service if it is not already running.
     */
    private static void startComponents(final Context context, ParsedPushMessage parsedMessage) {
        Log.d(TAG, "startComponents [start]");

        if (!TextUtils.equals(parsedMessage.event, "tunnelInvite")) {
            IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        }

        serviceLaunched = ControllersService.get() != null;

        if (!serviceLaunched) {
            serviceLaunched = true;
            // The service start is posted to the main looper, so it runs after this method returns
            // rather than on the calling thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.i(TAG, "startComponents: Launching service");
                final Intent startIntent = new Intent(context, ModuleClassFinder.instance.getServiceClass());
                startIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + " intSrcThis="+ context.toString());
                AndroidUtils.startServiceCompat(context, startIntent, TAG);
            });
        }

        Log.d(TAG, "startComponents [end]");
    }

    /**
     * On Android P and later the long version code is cast to int, keeping its low 32 bits. It
     * returns 0 when the package cannot be found, and both callers treat 0 as an error.
     */
    private static int getVersionCode(final Context context) {
        try {
            final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    (int) pi.getLongVersionCode() :
                    pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Only the "imError" event triggers extra handling, which receives the raw FCM data map rather
     * than the parsed message.
     */
    private static void dispatch(RemoteMessage remoteMessage){
        String event = remoteMessage.getData().get( "event" );
        if( "imError".equals(event)){
            useCaseHandleErrorDeliveredByFcmForSipMessageSend().handle(remoteMessage.getData());
        }
    }
}

/*
 * Posts and maintains Android notifications for file transfers in instant-message conversations,
 * and progress notifications for outgoing uploads. Each debounced change signal from ImData
 * triggers a query for unread, not-swiped messages. The transfer messages in that result are
 * grouped by conversation, and notifications for conversations that dropped out of the result are
 * cancelled. One notification is then posted per remaining conversation: a single-transfer one
 * with optional accept, decline or cancel buttons, or a multiple-files one. Builders are cached in
 * NotificationHelper by notification id, so later updates reuse them. Button, dismiss and content
 * intents target the module's service or main activity with action strings that handleAction
 * reads.
 */
package com.lanvino.common.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter;
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.filetransfer.FileTransferApi;
import com.lanvino.common.controller.im.filetransfer.FileUpload;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.branding.Branding;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.kotlin.ListUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class NotificationFileTransfer {

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Settings mSettings;
    private final Buddies mBuddies;
    private final XmppBuddyNameFormatterHolder mXmppBuddyNameFormatterHolder;
    private final ImData mImData;
    private final Branding mBranding;
    private final OwnPresenceManager mOwnPresenceManager;
    private final OwnPresenceRepository mOwnPresenceRepository;
    /**
     * Used by handleAction to accept or reject the transfer behind a notification button.
     */
    private final FileTransferApi mFileTransfer;
    /**
     * Holds the data-change and unread-message subscriptions; listenImDataObservables clears it
     * before resubscribing and destroy disposes it.
     */
    private final CompositeDisposable mCompositeDisposable;
    /**
     * Both observers are kept in fields so destroy can detach the exact instances that were
     * attached.
     */
    private final ISettingsObserver mSettingsObserver;
    private final ISettingsOwnerObserver mSettingsOwnerObserver;


    // key - conversation id, value - list of unread messages which belong to one conversation
    private Map<Long, List<InstantMessageData>> mCurrentFileTransferNotificationMap =
            new ConcurrentHashMap<>();
    private static final String TAG = "NotificationsFileTransfer";
    /**
     * Intent extra carrying the InstantMessageData id from the accept, decline and cancel buttons
     * back into handleAction.
     */
    private static final String NOTIFICATION_FILE_TRANSFER_ID_EXTRA =
            "NOTIFICATION_FILE_TRANSFER_ID_EXTRA";
    /**
     * Upload notifications are posted under this tag, so an upload handle never clashes with a
     * message notification that uses the same integer id.
     */
    private static final String UPLOAD_TAG = "file_upload";
    // the file transfer handles of the uploads shown
    private final Set<Integer> mUploadNotifications = new HashSet<>();

    NotificationFileTransfer(Context appContext, NotificationManagerCompat notificationManager,
                             NotificationChannelGroups notificationChannelGroups,
                             OwnPresenceManager ownPresenceManager,
                             OwnPresenceRepository ownPresenceRepository,
                             FileTransferApi fileTransfer, Buddies buddies,
                             XmppBuddyNameFormatterHolder xmppBuddyNameFormatterHolder,
                             ImData imData,
                             Branding branding) {
        mAppContext = appContext;
        mNotificationManager = notificationManager;
        mBuddies = buddies;
        mXmppBuddyNameFormatterHolder = xmppBuddyNameFormatterHolder;
        mImData = imData;
        mOwnPresenceManager = ownPresenceManager;
        mOwnPresenceRepository = ownPresenceRepository;
        mFileTransfer = fileTransfer;
        mBranding = branding;
        mSettings = Settings.get(mAppContext);

        mCompositeDisposable = new CompositeDisposable();
        // Subscribes to data changes straight away, so notifications follow the database from
        // construction on.
        listenImDataObservables();
        // Notification channels exist only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the channels under the two earlier ids, leaving only the current channel for
            // file transfers.
            notificationManager.deleteNotificationChannel("file_transfer_channel_id");
            notificationManager.deleteNotificationChannel("file_transfer_channel_id_updated");
            // This channel id must match the one passed to NotificationCompat.Builder in
            // updateUploads and updateFileTransferNotification; otherwise those posts would target
            // a channel that does not exist.
            NotificationChannel mChannelNew = new NotificationChannel("file_transfer_channel_id_updated_updated",
                    mAppContext.getString(R.string.tNotificationChannelFileTransferTitle),
                    NotificationManager.IMPORTANCE_HIGH);
            // The sound comes from the app's own raw resource "im_sound", addressed through an
            // android.resource URI built from the package name.
            mChannelNew.setSound(Uri.parse("android.resource://"
                    + mAppContext.getPackageName() + "/raw/" + "im_sound"), new AudioAttributes.Builder().setUsage(8).build());
            mChannelNew.enableVibration(true);
            mChannelNew.enableLights(true);
            // Places the channel in the messaging channel group so it is listed with the other
            // messaging channels in system settings.
            mChannelNew.setGroup(notificationChannelGroups.getMessaging().getGroupId());
            notificationManager.createNotificationChannel(mChannelNew);
        }

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> settings) {
                // Turning IM presence off drops the IM-type conversations from the current map and
                // cancels both single and multiple transfer notifications.
                if (settings.contains(ESetting.ImPresence)) {
                    if (!mSettings.getBool(ESetting.ImPresence)) {
                        clearMessagesFromCurrentMap(true);
                        NotificationHelper.cancelNotifications(
                                NotificationParams.ENotificationType.FileTransfer,
                                mNotificationManager);
                        NotificationHelper.cancelNotifications(
                                NotificationParams.ENotificationType.FileTransferMultiple,
                                mNotificationManager);
                    }
                }
                // Re-enabling IM notifications rebuilds them from the database; disabling cancels
                // the two notification ids derived from the enum ordinals.
                if (settings.contains(ESetting.NotificationsIMEnabled)) {
                    if (mSettings.getBool(ESetting.NotificationsIMEnabled))
                        updateUnreadMessagesNotification();
                    else {
                        mNotificationManager.cancel(
                                NotificationParams.ENotificationType.FileTransfer.ordinal());
                        mNotificationManager.cancel(
                                NotificationParams.ENotificationType.FileTransferMultiple
                                        .ordinal());
                    }
                }
            }
        };

        mSettingsOwnerObserver = new ISettingsOwnerObserver() {
            @Override
            public void onOwnerChanged() {
                // Cancels through NotificationHelper first, so notifications belonging to the
                // previous owner do not linger.
                NotificationHelper.cancelNotifications(mNotificationManager);
                // Clearing and resubscribing inside listenImDataObservables also drops any
                // unread-message query still running for the previous owner.
                listenImDataObservables();
                setupNotification();
            }
        };

        // Only ImPresence and NotificationsIMEnabled trigger work in the observer; changes to the
        // other settings listed here reach it but do nothing.
        mSettings.attachWeakObserver(mSettingsObserver,
                EnumSet.of(ESetting.NotificationsEnabled, ESetting.ImPresence, ESetting.Sms,
                        ESetting.NotificationsIMEnabled, ESetting.NotificationsSMSEnabled));
        mSettings.attachWeakOwnerObserver(mSettingsOwnerObserver);

    }

    /**
     * Adds Decline and Accept buttons only to a single-transfer notification whose message still
     * waits for the user to answer.
     */
    void addActionButtons(NotificationCompat.Builder builder,
                          NotificationParams.ENotificationType notificationType,
                          InstantMessageData messageData, int notificationId) {

        if (notificationType == NotificationParams.ENotificationType.FileTransfer) {

            Log.d(TAG, "isWaiting: " + FileTransferExtensionsKt.isWaitingForUserPrompt(messageData));
            // Buttons are added only when the builder has no actions yet. A cached builder that
            // already carries them is not given duplicates, and one holding a Cancel button keeps
            // only that.
            if (FileTransferExtensionsKt.isWaitingForUserPrompt(messageData)) {
                // add decline button
                if (builder.mActions.isEmpty()) {
                    Intent declineIntent = new Intent(mAppContext,
                            ModuleClassFinder.instance.getServiceClass());
                    declineIntent.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                    declineIntent.putExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA,
                            messageData.getId());
                    // The notification id is the request code for both buttons; their different
                    // actions keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
                    // refreshes the message id extra.
                    PendingIntent declinePendingIntent = PendingIntent.getService(mAppContext,
                            notificationId, declineIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_notif_transfer_declined,
                            mAppContext.getString(R.string.tDecline), declinePendingIntent);
                    // add accept button
                    Intent acceptIntent = new Intent(mAppContext,
                            ModuleClassFinder.instance.getServiceClass());
                    acceptIntent.setAction("NOTIFICATION_ACCEPT_FILE_TRANSFER");
                    acceptIntent.putExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA,
                            messageData.getId());
                    PendingIntent acceptPendingIntent = PendingIntent.getService(mAppContext,
                            notificationId, acceptIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_notif_accept_file,
                            mAppContext.getString(R.string.tAccept), acceptPendingIntent);
                }
            }
        }
    }

    /**
     * Shows each file upload that waits or is in progress, with its percentage; the notification
     * of an upload that was sent, failed or was removed goes.
     */
    synchronized void updateUploads(Collection<FileUpload.Upload> uploads) {
        // Example: previously shown {5, 7}; upload 5 is at 40% and upload 7 was sent. Handle 5 is
        // reposted at 40%, 7 is skipped, then cancelled below, and the set becomes {5}.
        Set<Integer> shown = new HashSet<>();
        for (FileUpload.Upload upload : uploads) {
            FileUpload.Upload.Stage stage = upload.getStage();
            // Only queued and in-progress uploads are shown; every other stage is skipped, so its
            // notification gets cancelled below.
            if (!(stage instanceof FileUpload.Upload.Stage.InProgress) && stage != FileUpload.Upload.Stage.WaitingInQueue.INSTANCE) {
                continue;
            }
            // A queued upload shows 0% and an empty progress bar.
            int percent = stage instanceof FileUpload.Upload.Stage.InProgress ? ((FileUpload.Upload.Stage.InProgress) stage).getPercent() : 0;
            // The file transfer handle is the notification id under UPLOAD_TAG, so each percentage
            // update replaces the same notification.
            int id = upload.getFileTransfer().handle();
            // setOnlyAlertOnce keeps the repeated percentage updates silent after the first post,
            // and setOngoing stops the user swiping the notification away mid-upload.
            mNotificationManager.notify(UPLOAD_TAG, id, new NotificationCompat.Builder(mAppContext, "file_transfer_channel_id_updated_updated")
                    .setSmallIcon(R.drawable.ic_notif_file)
                    .setContentTitle(upload.getFilePath().getName())
                    .setContentText(String.format(mAppContext.getString(R.string.tSentFilePercentage), percent))
                    .setProgress(100, percent, false)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .build());
            shown.add(id);
        }
        // Cancels only the handles that were shown last time and are missing now.
        for (Integer id : mUploadNotifications) {
            if (!shown.contains(id)) mNotificationManager.cancel(UPLOAD_TAG, id);
        }
        // The set then holds exactly the handles posted in this call.
        mUploadNotifications.clear();
        mUploadNotifications.addAll(shown);
    }

    void setupNotification() {
        updateUnreadMessagesNotification();
    }

    /**
     * Detaches both settings observers and disposes all subscriptions; after this, data changes no
     * longer update notifications.
     */
    void destroy() {
        mSettings.detachOwnerObserver(mSettingsOwnerObserver);
        mSettings.detachObserver(mSettingsObserver);
        mCompositeDisposable.dispose();
    }

    /**
     * Handle FileTransfer available actions
     */
    void handleAction(Intent intent) {
        // Intents without an action are ignored, since the action selects the branch below.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        switch (action) {

            case "NOTIFICATION_ACCEPT_FILE_TRANSFER":
                // A missing extra yields 0, which then goes through id generation and the message
                // lookup.
                Long msgId = intent.getLongExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA, 0);
                int notificationId =
                        NotificationHelper.generateFileTransferNotificationId(msgId);
                // The notification is cancelled before the message lookup, so a tap always removes
                // it even when the message no longer exists.
                NotificationHelper.cancelNotifications(notificationId,
                        NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                InstantMessageData messageData = mImData.getMessageById(msgId);
                if (messageData == null) {
                    return;
                }

                // Without storage permission the transfer is not accepted here. The main activity
                // is opened to request the permission, with the conversation and message ids
                // passed along.
                if (PermissionHandler.checkPermission(mAppContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    mFileTransfer.acceptMessage(messageData);

                    // Marks the message read both on the object and in ImData, so the next unread
                    // query no longer returns it and its notification is not rebuilt.
                    FileTransferExtensionsKt.markRead(messageData);
                    List<InstantMessageData> messagesDataList = new ArrayList<>();
                    messagesDataList.add(messageData);
                    mImData.markMessagesRead(messagesDataList);
                } else {
                    Intent intentMainActivity = new Intent(mAppContext,
                            ModuleClassFinder.instance.getMainActivityClass());
                    intentMainActivity.setAction(
                            "INTENT_ACTION_SHOW_IM_AND_REQUEST_STORAGE");
                    intentMainActivity.putExtra(
                            "NOTIFICATION_EXTRA_IM_SESSION_KEY", messageData.getConversationId());
                    intentMainActivity.putExtra(
                            "NOTIFICATION_EXTRA_IM_MESSAGE_KEY", messageData.getId());
                    // The activity is started from the application context, which Android only
                    // allows with FLAG_ACTIVITY_NEW_TASK.
                    intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mAppContext.startActivity(intentMainActivity);
                }
                break;

            case "NOTIFICATION_DECLINE_FILE_TRANSFER":
                // Also reached from the Cancel button of an in-progress transfer, which sends this
                // same action.
                msgId = intent.getLongExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA, 0);
                notificationId = NotificationHelper
                        .generateFileTransferNotificationId(msgId);
                NotificationHelper.cancelNotifications(notificationId,
                        NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                messageData = mImData.getMessageById(msgId);
                if (messageData != null) {
                    mFileTransfer.rejectMessage(messageData);
                    FileTransferExtensionsKt.markRead(messageData);
                    List<InstantMessageData> list = new ArrayList<>();
                    list.add(messageData);
                    mImData.markMessagesRead(list);
                }
                // Dropping the cached builder means that a later notification under this id is
                // built from scratch rather than reusing the old title, intents and buttons.
                if (NotificationHelper.mCachedBuilders.containsKey(NotificationHelper.generateFileTransferNotificationId(msgId)))
                    NotificationHelper.mCachedBuilders.remove(Integer.valueOf(NotificationHelper.generateFileTransferNotificationId(msgId)));
                break;

            case "NOTIFICATION_DISMISSED_FILE_TRANSFER":
                if (intent.getExtras() == null) {
                    return;
                }
                // The id was placed in the delete intent by updateFileTransferNotification;
                // NotificationHelper maps it back to the message id.
                int notifId = intent.getExtras().getInt("notification_dismissed_id");
                Long messageId = NotificationHelper.getFileTransferIdByNotificationId(notifId);
                messageData = mImData.getMessageById(messageId);
                // Flags the unread message as swiped so getUnreadNotSwipedMessagesRx leaves it out
                // and the dismissed notification is not posted again.
                if (messageData != null && !messageData.isRead()) {
                    messageData.setSwiped(true);
                    mImData.updateMessageSynced(messageData);
                }
                break;
        }
    }

    private void listenImDataObservables() {
        // Clearing first prevents a second data-change subscription when the owner changes and
        // this method runs again.
        mCompositeDisposable.clear();
        // The 750 ms debounce on the io scheduler collapses a burst of data changes into one
        // refresh, fired once changes stop for 750 ms.
        Disposable dataChangedDisposable = mImData.getDataChanged()
                .debounce(750L, TimeUnit.MILLISECONDS,
                        Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(dataChanged -> {
                    Log.d(TAG, "dataChangedDisposable");
                    updateUnreadMessagesNotification();
                }, error -> CrashInDebug.with(TAG, error));
        mCompositeDisposable.add(dataChangedDisposable);
    }

    private void updateUnreadMessagesNotification() {

        // With notifications or IM notifications disabled, everything shown is cancelled and no
        // query runs.
        if (!mSettings.getBool(ESetting.NotificationsEnabled)
                || !mSettings.getBool(ESetting.NotificationsIMEnabled)) {
            cancelNotifications();
            return;
        }

        // On API 26 and up, Do Not Disturb presence returns before querying, leaving current
        // notifications as they are.
        boolean isPresenceStatusDnd = NotificationMessagesHelper.isPresenceStatusDnd(mOwnPresenceManager, mOwnPresenceRepository);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPresenceStatusDnd) {
            return;
        }

        // Each call adds another one-shot subscription to the composite; the result is narrowed to
        // transfer messages only.
        Disposable messagesDisposable = mImData.getUnreadNotSwipedMessagesRx()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(unreadNotSwipedMessages -> ListUtils.filter(unreadNotSwipedMessages, FileTransferExtensionsKt::isTransfer))
                .subscribe(oneOnOneMessages -> {
                    // An empty result cancels everything and clears the map; rearrangeMessages
                    // then still runs with the empty list and has nothing left to cancel or post.
                    if (oneOnOneMessages.isEmpty()) {
                        Log.d(TAG, "cancel file transfer notifications");
                        cancelNotifications();
                        mCurrentFileTransferNotificationMap.clear();
                    }

                    Log.d(TAG, "getOneOnOneMessagesDisposable");
                    rearrangeMessages(oneOnOneMessages);
                }, error -> CrashInDebug.with(TAG, error));

        mCompositeDisposable.add(messagesDisposable);
    }

    /**
     * Posts one notification per conversation entry. Example: {10: [m1, m2], 20: [m3]} gives a
     * multiple-files notification with an id derived from conversation 10, and a single one with
     * an id derived from message 3.
     */
    private void updateFileTransferNotification(Map<Long, List<InstantMessageData>> map) {

        for (Map.Entry<Long, List<InstantMessageData>> associativeList : map.entrySet()) {

            List<InstantMessageData> unreadMessagesInConversation = associativeList.getValue();
            long conversationId = associativeList.getKey();
            NotificationCompat.Builder builder;
            // This conversation-based id is kept only for the multiple case; the single case
            // replaces it with an id based on the message.
            int notificationId =
                    NotificationHelper.generateFileTransferNotificationId(associativeList.getKey());
            InstantMessageData incomingTransfer = null;
            String text = null;
            boolean isReceived = false;
            boolean isInProgress = false;
            boolean playSound = false;
            NotificationParams.ENotificationType type;
            PendingIntent cancelTransferPendingIntent = null;
            ImConversationData conversationData;

            // With several unread transfers, the notification shows a generic text and carries no
            // per-message buttons, because incomingTransfer stays null.
            if (unreadMessagesInConversation.size() > 1) {
                type = NotificationParams.ENotificationType.FileTransferMultiple;
                text = mAppContext.getString(R.string.tSentMultipleFiles);
                conversationData = mImData.getConversationById(associativeList.getKey());
            } else {
                // one change - one message
                incomingTransfer = unreadMessagesInConversation.get(0);

                Log.d(TAG, "isInProgress: " + FileTransferExtensionsKt.isInProgress(incomingTransfer));
                // In-progress transfers show their percentage from getFileTransferState and get a
                // Cancel button wired to the decline action.
                if (FileTransferExtensionsKt.isInProgress(incomingTransfer)) {
                    isInProgress = true;
                    text = String.format(mAppContext.getString(R.string.tSentFilePercentage),
                            incomingTransfer.getFileTransferState());
                    Intent cancelTransferIntent = new Intent(mAppContext,
                            ModuleClassFinder.instance.getServiceClass());
                    cancelTransferIntent.setAction(
                            "NOTIFICATION_DECLINE_FILE_TRANSFER");
                    cancelTransferIntent.putExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA,
                            incomingTransfer.getId());
                    // Same request code and action as the Decline button for this notification, so
                    // both resolve to one PendingIntent that carries the current message id.
                    cancelTransferPendingIntent = PendingIntent.getService(mAppContext, notificationId,
                            cancelTransferIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    // Completed or other non-progress transfers show the message text and are the
                    // only case that requests sound and vibration.
                    isReceived = FileTransferExtensionsKt.isIncomingReceived(incomingTransfer);
                    text = incomingTransfer.getMessage();
                    playSound = true;
                }
                type = NotificationParams.ENotificationType.FileTransfer;
                notificationId =
                        NotificationHelper
                                .generateFileTransferNotificationId(incomingTransfer.getId());
                conversationData = mImData.getConversationById(incomingTransfer.getConversationId());
            }

            if (conversationData == null) {
                return;
            }

            // The conversation's participants key resolves the buddy; non-XMPP buddies fall back
            // to the IM address from the key and a default avatar.
            String participantsKey = conversationData.getParticipants();
            Buddy buddy = mBuddies.getBuddyByNewKey(participantsKey);
            XmppBuddy xmppBuddy = buddy instanceof XmppBuddy ? (XmppBuddy) buddy : null;

            // A cached builder only has its text updated; channel, title, icons, sound and intents
            // keep the values from when it was first built.
            NotificationCompat.Builder cachedBuilder = NotificationHelper.mCachedBuilders.get(notificationId);
            if (cachedBuilder != null) {
                builder = cachedBuilder;
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                builder.setContentText(text);
            } else {
                // During an incoming call, a new builder goes to the silent channel so the
                // transfer alert does not compete with the ringing.
                String notificationChannelId =
                        BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null
                                ? "silent_channel_id"
                                : "file_transfer_channel_id_updated_updated";
                builder = new NotificationCompat.Builder(mAppContext,
                        notificationChannelId);

                builder.setShowWhen(false);
                if (playSound) {
                    NotificationMessagesHelper.setSoundAndVibration(builder, mOwnPresenceManager, mAppContext);
                }
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

                Intent swipeIntent = new Intent(mAppContext,
                        ModuleClassFinder.instance.getServiceClass());
                // The notification id in the delete intent lets handleAction find the message when
                // the user swipes the notification away.
                swipeIntent.putExtra("notification_dismissed_id", notificationId);
                swipeIntent.setAction("NOTIFICATION_DISMISSED_FILE_TRANSFER");
                PendingIntent deleteIntent = PendingIntent.getService(mAppContext.getApplicationContext(),
                        notificationId, swipeIntent, 0);
                builder.setDeleteIntent(deleteIntent);
                // The conversation's modification time is set as the timestamp, though
                // setShowWhen(false) keeps it hidden.
                builder.setWhen(conversationData.getModTime());
                XmppBuddyNameFormatter formatter = mXmppBuddyNameFormatterHolder.getCurrent();
                builder.setContentTitle(xmppBuddy != null ? formatter.formatNameForDisplay(xmppBuddy).toString()
                        : BuddyKeyUtils.getImAdressFromNewBuddyKey(participantsKey));
                builder.setContentText(text);
                builder.setOnlyAlertOnce(true);
                builder.setSmallIcon(R.drawable.ic_notif_file);
                builder.setLargeIcon(xmppBuddy != null ? xmppBuddy.getAvatarIcon()
                        : BitmapFactory.decodeResource
                        (mAppContext.getResources(), R.drawable.default_avatar));
                builder.setAutoCancel(true);
                NotificationHelper.setLightsOn(builder, mSettings, mAppContext);

                // when clicked, open app to selected IM conversation
                Intent notificationIntent = new Intent(mAppContext,
                        ModuleClassFinder.instance.getMainActivityClass());
                notificationIntent.setAction("ACTION_NOTIFICATION_FILE_TRANSFER");
                notificationIntent.putExtra(
                        "ACTION_NOTIFICATION_FILE_TRANSFER_EXTRA_CONVERSATION_ID",
                        conversationId);

                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent under this request code,
                // so a tap opens the conversation id set here.
                PendingIntent pending = PendingIntent.getActivity(mAppContext, notificationId,
                        notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(pending);
                builder.setColor(mBranding.getColorBrandTint().getValue());
                // Caching happens only on first build; removal takes place on decline and when the
                // conversation leaves the unread set.
                NotificationHelper.mCachedBuilders.put(notificationId, builder);
            }

            // Received or in-progress transfers lose their old buttons, for example Accept and
            // Decline once the transfer has started; in-progress ones then get Cancel.
            if (isReceived || isInProgress) {
                builder.mActions.clear();

                if (isInProgress) {
                    builder.addAction(R.drawable.ic_notif_transfer_declined,
                            mAppContext.getString(R.string.tCancel), cancelTransferPendingIntent);
                }
            }
            // Runs after the clearing above, so it sees the builder's current action list when
            // deciding whether to add Accept and Decline.
            addActionButtons(builder, type, incomingTransfer, notificationId);
            Notification notification = builder.build();

            Log.d(TAG, "updateFileTransferNotification: notificationID =" + notificationId);
            NotificationHelper.postNotification(notificationId, notification, mNotificationManager);
            // Registers the id under its type, so the type-wide cancels in cancelNotifications can
            // find it.
            NotificationHelper.addToActiveMap(type, notificationId);
        }
    }

    /**
     * Groups the messages by conversation id, keeping them in list order inside each group.
     */
    private void rearrangeMessages(List<InstantMessageData> oneOnOneMessages) {

        Map<Long, List<InstantMessageData>> messagesMap = new ConcurrentHashMap<>();
        for (InstantMessageData message : oneOnOneMessages) {
            if (messagesMap.containsKey(message.getConversationId())) {
                messagesMap.get(message.getConversationId()).add(message);
            } else {
                List<InstantMessageData> messagesList = new ArrayList<>();
                messagesList.add(message);
                messagesMap.put(message.getConversationId(), messagesList);
            }
        }
        // cancels notifications of conversations that no longer have unread transfers
        for (Long conversationId : mCurrentFileTransferNotificationMap.keySet()) {
            // if user has read messages from the conversation when notification was shown,
            // notification should be cancelled
            if (!messagesMap.containsKey(conversationId)) {
                // Each message notification and cached builder from the old entry is removed, then
                // the conversation's multiple-files notification, because the previous pass may
                // have posted either kind.
                for (InstantMessageData msg : mCurrentFileTransferNotificationMap.get(
                        conversationId)) {
                    NotificationHelper.cancelNotifications(
                            NotificationHelper.generateFileTransferNotificationId(msg.getId()),
                            NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                    if (NotificationHelper.mCachedBuilders.containsKey(
                            NotificationHelper.generateFileTransferNotificationId(msg.getId())))
                        NotificationHelper.mCachedBuilders.remove(Integer.valueOf(
                                NotificationHelper.generateFileTransferNotificationId(msg.getId())));
                }
                NotificationHelper.cancelNotifications(
                        NotificationHelper.generateFileTransferNotificationId(conversationId),
                        NotificationParams.ENotificationType.FileTransferMultiple, mNotificationManager);
            }
        }
        // The new grouping becomes the current map and is compared against on the next pass.
        mCurrentFileTransferNotificationMap.clear();
        mCurrentFileTransferNotificationMap = messagesMap;

        // An empty map posts nothing; the loop above has already cancelled everything it replaced.
        if (mCurrentFileTransferNotificationMap.size() > 0) {
            updateFileTransferNotification(mCurrentFileTransferNotificationMap);
        }
    }

    /**
     * Cancels every single and multiple file transfer notification through NotificationHelper,
     * keyed by type.
     */
    private void cancelNotifications() {
        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransfer,
                mNotificationManager);
        NotificationHelper.cancelNotifications(
                NotificationParams.ENotificationType.FileTransferMultiple,
                mNotificationManager);
    }

    /**
     * true removes IM-type conversations from the map and false removes SMS-type ones; entries
     * whose conversation no longer exists stay.
     */
    private void clearMessagesFromCurrentMap(boolean isIMNotification) {
        Iterator<Map.Entry<Long, List<InstantMessageData>>> iterator
                = mCurrentFileTransferNotificationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<InstantMessageData>> associativeList = iterator.next();
            ImConversationData conversationData =
                    mImData.getConversationById(associativeList.getKey());

            if (conversationData == null) {
                continue;
            }
            if (isIMNotification && conversationData.isImType()
                    || !isIMNotification && conversationData.isSMSType()) {
                iterator.remove();
            }
        }
    }
}

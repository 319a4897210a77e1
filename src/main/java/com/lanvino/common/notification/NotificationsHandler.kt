/*
 * Builds every notification class as its properties initialise, in declaration order, from the
 * objects in BriaGraph, so BriaGraph must be filled before construction. Posting goes through the
 * compat manager made from the application; the platform manager passed in is used only for
 * cancelAll at shutdown. Service intents reach handleActions, which routes answer and decline to
 * the incoming-call class and the three file-transfer actions to the file-transfer class.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.BriaVoipServiceIntent
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.Observable

/**
 * The application's notifications: made at start, it creates the notification classes (incoming
 * calls, missed calls, new voicemail, call reminders, new messages, file transfers and uploads, buddy requests), hands each the actions
 * chosen on its notifications (sent to the service) and removes them all at shutdown.
 */
class NotificationsHandler(application: Application, private val notificationManager: NotificationManager) {

    private val manager = NotificationManagerCompat.from(application)
    /**
     * One set of channel groups shared by the incoming-call, message and file-transfer
     * notifications.
     */
    private val channelGroups = NotificationChannelGroups(application)

    private val incomingCall = with(BriaGraph) {
        NotificationIncomingCall(application, accounts, manager, channelGroups, ownPresenceManager, phoneCtrl,
            branding, systemServices)
    }

    /**
     * Missed calls, voicemail and buddy requests each get their own RxSettings over the same
     * settings.
     */
    private val missedCall = NotificationMissedCall(application, manager, RxSettings(BriaGraph.settings), BriaGraph.callLogRepo)

    private val voicemail = NotificationVoicemail(application, manager, RxSettings(BriaGraph.settings), BriaGraph.mwi)

    private val callReminder = NotificationCallReminder(application, BriaGraph.settings, manager,
        BriaGraph.callReminders, BriaGraph.branding)

    private val messages = NotificationMessages(application, manager, channelGroups, BriaGraph.settings,
        BriaGraph.ownPresenceManager, BriaGraph.ownPresenceRepository, BriaGraph.imData, BriaGraph.xmppBuddies,
        BriaGraph.xmppBuddyNameFormatterHolder, BriaGraph::findContactByNumber)

    /**
     * File transfers and buddy requests need a start call right after construction, made here with
     * also.
     */
    private val fileTransfer = with(BriaGraph) {
        NotificationFileTransfer(application, manager, channelGroups, ownPresenceManager, ownPresenceRepository,
            fileTransfer, buddies, xmppBuddyNameFormatterHolder, imData, branding).also { it.setupNotification() }
    }

    private val buddyRequests = NotificationBuddyRequest(application, BriaGraph.settings, RxSettings(BriaGraph.settings), manager,
        BriaGraph.buddyRequests, Observable.just { id: Int -> application.getString(id) }).also { it.trackBuddyRequests() }

    /** Shows the file uploads that wait or are in progress. */
    fun updateUploads(uploads: Collection<com.lanvino.common.controller.im.filetransfer.FileUpload.Upload>) = fileTransfer.updateUploads(uploads)

    /** Takes the action of a notification that the service received. */
    fun handleActions(intent: Intent) {
        // Actions that no class takes are only logged.
        when (intent.action) {
            BriaVoipServiceIntent.NOTIFICATION_ANSWER_CALL, BriaVoipServiceIntent.NOTIFICATION_DECLINE_CALL ->
                incomingCall.handleAction(intent)
            BriaVoipServiceIntent.NOTIFICATION_DISMISSED_FILE_TRANSFER, BriaVoipServiceIntent.NOTIFICATION_ACCEPT_FILE_TRANSFER,
            BriaVoipServiceIntent.NOTIFICATION_DECLINE_FILE_TRANSFER -> fileTransfer.handleAction(intent)
            else -> Log.d(TAG, "handleActions: no notification takes ${intent.action}")
        }
    }

    /**
     * Each class is destroyed before cancelAll, so the missed-call and voicemail subscriptions
     * cannot post again after everything is cancelled.
     */
    fun onShutdown() {
        incomingCall.destroy()
        missedCall.destroy()
        voicemail.destroy()
        callReminder.destroy()
        messages.destroy()
        fileTransfer.destroy()
        buddyRequests.destroy()
        // Removes the notifications this app posted, including those the destroy calls left shown.
        notificationManager.cancelAll()
    }

    private companion object {
        const val TAG = "NotificationsHandler"
    }
}

/*
 * Keeps one missed-call notification in step with the two notification settings and the call log.
 * Each emission filters the log to unread missed calls and compares their count with shown, the
 * count last posted. The notification is posted only when that count changes, and cancelled only
 * when one was shown. The subscription starts in the constructor and runs until destroy.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.getContactDisplayName
import com.lanvino.common.controller.calllog.remoteNumberWithDomain
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables

/**
 * The missed-call notification: the latest caller and how many missed calls are not yet seen,
 * while notifications and missed-call notifications are on. Opening it shows the Call Log, its
 * Call back calls the latest caller and marks the missed calls seen (MainCoordinatorIntentHandler);
 * it goes once the missed calls are seen.
 */
class NotificationMissedCall(
    private val context: Context,
    private val notificationManager: NotificationManagerCompat,
    rxSettings: RxSettings,
    callLogRepo: CallLogRepository
) {
    /** The unseen missed calls that the notification shows; 0 while none shows. */
    private var shown = 0

    private val disposable: Disposable

    init {
        // NotificationChannel exists only from Android 8 (API 26); older versions use the
        // builder's channel id without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.tCallLogMissedCall), NotificationManager.IMPORTANCE_DEFAULT))
        }
        disposable = Observables.combineLatest(rxSettings.getNotificationsEnabled(),
            rxSettings.getNotificationsMissedCallEnabled(), callLogRepo.getAll().toObservable())
            .subscribe({ (enabled, missedCallEnabled, calls) ->
                val missed = calls.filter { it.callType == CallType.MISSED && it.unread }
                // With a setting off or no unread missed call, cancel is called only if something
                // was posted, so a first emission with nothing to show cancels nothing.
                if (!enabled || !missedCallEnabled || missed.isEmpty()) {
                    if (shown > 0) notificationManager.cancel(NotificationId.missedCall)
                    shown = 0
                } else if (missed.size != shown) {
                    // With the same count nothing is reposted, even if the calls differ; after the
                    // user dismisses it, shown keeps its value, so it returns only when the count
                    // changes. The caller is the first entry of the filtered list, in the order
                    // getAll emits.
                    val latest = missed.first()
                    // Example: three unread missed calls give tMissedCalls formatted with 3; a
                    // single one gives tCallLogMissedCall.
                    val title = if (missed.size == 1) context.getString(R.string.tCallLogMissedCall)
                        else context.getString(R.string.tMissedCalls, missed.size)
                    post(title, latest.getContactDisplayName(), missed.size, "sip:" + latest.remoteNumberWithDomain)
                    shown = missed.size
                }
            }, { CrashInDebug.with(TAG, it) })
    }

    private fun post(title: String, caller: String, count: Int, callBackUri: String) {
        // the running main screen takes them (onNewIntent)
        val top = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The main activity matches this action string, so renaming it breaks the open path.
        val open = Intent(context, ModuleClassFinder.instance.mainActivityClass).setAction("NOTIFICATION_VOIP_MISSED_CALL")
            .addFlags(top)
        // An explicit ACTION_CALL to the main activity with the SIP URI; the extra tells it to
        // clear the missed-call notification as well.
        val callBack = Intent(Intent.ACTION_CALL, Uri.parse(callBackUri), context, ModuleClassFinder.instance.mainActivityClass)
            .putExtra(GlobalConstants.EXTRA_CLEAR_MISSED_CALL_NOTIFICATION, true).addFlags(top)
        // UPDATE_CURRENT refreshes the extras of an existing pending intent with the same request
        // code; Android 12 and later require an explicit mutability flag.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The two pending intents use request codes missedCall and missedCall + 1, so each keeps
        // its own intent.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_missed_call)
            .setContentTitle(title)
            .setContentText(caller)
            .setNumber(count)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, NotificationId.missedCall, open, flags))
            .addAction(0, context.getString(R.string.tCallLogCallBack),
                PendingIntent.getActivity(context, NotificationId.missedCall + 1, callBack, flags))
        NotificationHelper.postNotification(NotificationId.missedCall, builder.build(), notificationManager)
    }

    /**
     * Only stops listening; a shown notification stays until NotificationsHandler cancels all.
     */
    fun destroy() {
        disposable.dispose()
    }

    private companion object {
        const val TAG = "NotificationMissedCall"
        /**
         * Changing this id makes a new channel, and the user's settings for the old one do not
         * carry over.
         */
        const val CHANNEL_ID = "missed_calls_channel_id"
    }
}

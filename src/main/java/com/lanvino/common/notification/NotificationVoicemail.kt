/*
 * Keeps one voicemail notification in step with the two notification settings and the Mwi total.
 * combineLatest folds them into a single count, zero while a setting is off, and
 * distinctUntilChanged lets only changes through. A positive count posts or replaces the
 * notification, and zero cancels it. The subscription starts in the constructor and ends with
 * destroy.
 */
package com.lanvino.common.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables

/**
 * The new voicemail notification: how many new voicemail messages wait (Mwi's total), while
 * notifications and voicemail notifications are on. Opening it puts the voicemail number in the
 * Dialer (MainCoordinatorIntentHandler); it goes when no new message waits.
 */
class NotificationVoicemail(
    private val context: Context,
    private val notificationManager: NotificationManagerCompat,
    rxSettings: RxSettings,
    mwi: Mwi
) {
    private val disposable: Disposable

    /**
     * Example: with both settings on, a total of 2 posts the notification with 2. Turning
     * voicemail notifications off maps to 0 and cancels it. Turning them back on emits 2 again and
     * reposts it.
     */
    init {
        // NotificationChannelCompat skips creating the channel below Android 8; on later versions,
        // creating an existing channel again only updates its name.
        notificationManager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.tVoiceMail)).build())
        // the count to show: none while either setting is off
        disposable = Observables.combineLatest(rxSettings.getNotificationsEnabled(), rxSettings.getNotificationsVoicemailEnabled(),
            mwi.totalCountOfNewMessagesObservableWithInitialValue) { enabled, voicemailEnabled, total ->
                if (enabled && voicemailEnabled) total.count else 0
            }
            .distinctUntilChanged()
            .subscribe({ count -> if (count > 0) post(count) else notificationManager.cancel(NotificationId.voicemail) },
                { CrashInDebug.with("NotificationVoicemail", it) })
    }

    /**
     * Posting under NotificationId.voicemail replaces the previous notification, so its text and
     * number follow the count. A dismissed one returns only when the count changes.
     */
    private fun post(count: Int) {
        // the running main screen takes it (onNewIntent)
        val open = Intent(context, ModuleClassFinder.instance.mainActivityClass).setAction("NOTIFICATION_VOIP_VOICE_MAIL")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_voicemail)
            .setContentTitle(context.getString(R.string.tVoiceMail))
            .setContentText(context.getString(R.string.tNewVoicemails, count))
            .setNumber(count)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, NotificationId.voicemail, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        NotificationHelper.postNotification(NotificationId.voicemail, builder.build(), notificationManager)
    }

    /**
     * Only stops updates; a posted notification stays until it is cancelled elsewhere.
     */
    fun destroy() {
        disposable.dispose()
    }

    private companion object {
        const val CHANNEL_ID = "voicemail_channel_id"
    }
}

/*
 * Shows or clears one buddy-request notification from a stream that combines the two notification
 * settings, the request counts and a string lookup function. At construction, on Android O and
 * later, the old requests channel is deleted and a high-importance replacement is created.
 * trackBuddyRequests subscribes to the combined stream, disposing any earlier subscription first.
 * Each emission either cancels the notification or rebuilds it and posts it under one fixed id.
 * destroy ends the subscription, and calling trackBuddyRequests again restarts it.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Utils
import com.lanvino.common.util.rx.RxSettings

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables

class NotificationBuddyRequest(
    private val application: Application,
    private val settings: ISettingsReader<ESetting>,
    private val rxSettings: RxSettings,
    private val notificationManager: NotificationManagerCompat,
    private val buddyRequests: BuddyRequests,
    private val getString: Observable<(res: Int) -> String>
) {

    /**
     * Current subscription, kept so a repeated trackBuddyRequests call or destroy can dispose it;
     * null until tracking first starts.
     */
    private var disposable: Disposable? = null

    fun trackBuddyRequests() {
        // Without this, a second call would leave two streams posting and cancelling the same
        // notification.
        disposable?.dispose()

        // combineLatest emits nothing until every source has emitted once, then emits again on any
        // change, so no notification appears before settings, counts and a string function are all
        // known.
        disposable = Observables
                .combineLatest(
                        Observables
                                .combineLatest(
                                        rxSettings.getNotificationsEnabled(),
                                        rxSettings.getNotificationsBuddyRequestEnabled()
                                )
                                .map { (notificationsEnabled, buddyRequestEnabled) -> notificationsEnabled && buddyRequestEnabled },
                        buddyRequests.requestCountObservable,
                        getString
                )
                .subscribe(
                        { (enabled, requests, getStringByIdFunc) ->
                            if (!enabled) {
                                // Either setting being off is enough to remove the notification.
                                notificationManager.cancel(notificationId)
                            } else if (requests.allRequests == 0) {
                                // With no requests left at all, the notification is cleared even
                                // if it was shown earlier.
                                notificationManager.cancel(notificationId)
                            } else if (requests.newRequests > 0) {
                                // Reached only for at least one new request; pending but not new
                                // requests match no branch and leave any shown notification
                                // untouched. With 3 new requests the plural string is formatted
                                // with 3, while exactly 1 uses the singular string.
                                val title: String = if (requests.newRequests > 1) {
                                    String.format(getStringByIdFunc(R.string.tNewBuddyRequestMultiple), requests.newRequests)
                                } else {
                                    getStringByIdFunc(R.string.tNewBuddyRequest)
                                }

                                val builder = NotificationCompat.Builder(application, CHANNEL_ID_REQUESTS)

                                builder.setShowWhen(false)
                                builder.setContentTitle(title)
                                builder.setAutoCancel(true)
                                // Applies light settings taken from the settings reader.
                                NotificationHelper.setLightsOn(builder, settings, application)

                                val notifyIntent = Intent(application, ModuleClassFinder.instance.mainActivityClass)
                                notifyIntent.action = "NOTIFICATION_NEW_BUDDY_REQUEST"
                                // Using notificationId as request code with FLAG_CANCEL_CURRENT
                                // replaces any earlier PendingIntent for this notification with a
                                // fresh one.
                                builder.setContentIntent(PendingIntent.getActivity(application, notificationId, notifyIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT))
                                builder.setSmallIcon(R.drawable.ic_stat_notify_new_buddy)
                                builder.setWhen(System.currentTimeMillis()).setAutoCancel(true)

                                // Chromebooks use the bundled im_sound resource; other devices use
                                // the default notification sound. On Android O and later the
                                // channel's sound and vibration apply instead of these builder
                                // values.
                                val notificationSoundUri = if (Utils.System.isChromebook(application)) {
                                    "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${application.packageName}/raw/im_sound"
                                } else {
                                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()
                                }
                                builder.setSound(Uri.parse(notificationSoundUri))
                                // Pattern: start after 0 ms, vibrate 1000 ms, pause 1000 ms.
                                builder.setVibrate(longArrayOf(0, 1000, 1000))
                                val notification = builder.build()
                                NotificationHelper.postNotification(notificationId, notification, notificationManager)
                                // Registers the id under the subscription-request type with
                                // NotificationHelper's active map.
                                NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.XmppSubscRequest, notificationId)
                            }
                        },
                        { }
                )

    }

    /**
     * One fixed id for every post and cancel, so each update replaces the single notification
     * instead of adding another.
     */
    private val notificationId get() = NotificationId.buddyRequest

    init {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Delete older versions of the channels.
            notificationManager.deleteNotificationChannel(NOTIFICATION_ID_REQUESTS)

            // Create new versions of the channels.
            val name = application.getString(R.string.tNotificationChannelRequestsTitle)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID_REQUESTS, name, importance)
            channel.enableVibration(true)
            // The sound is the same bundled im_sound resource used on Chromebooks, tagged as
            // instant communication.
            channel.setSound(Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${application.packageName}/raw/im_sound"), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build())
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Stops updates only; a notification already showing stays until cancelled elsewhere.
     */
    fun destroy() {
        disposable?.dispose()
    }

    companion object {
        /**
         * Android keeps a channel's sound and importance as first created, so the settings in init
         * take effect only under an id distinct from the deleted one.
         */
        private const val CHANNEL_ID_REQUESTS = "requests_channel_id_updated"
        /**
         * Use the former channel id for requests for deletion.
         */
        private const val NOTIFICATION_ID_REQUESTS = "requests_channel_id"
    }

}

/*
 * Schedules delayed call reminder alarms with AlarmManager and turns each fired alarm into an
 * observer notification. Construction registers a broadcast receiver for the reminder action.
 * scheduleCallReminder packs the name, scheduling time, content, request code, package name and a
 * per-instance token into a broadcast PendingIntent and records the request code. The receiver
 * drops intents that came from another package or instance, notifies IObserver listeners, and
 * forgets the code. shutdown cancels the recorded alarms and unregisters the receiver.
 */
package com.lanvino.common.controller.calllog

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.SyncObservableDelegate
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.UUID
import org.threeten.bp.Duration

class CallReminders(
    private val mApplication: Application,
    private val settings: ISettingsReader<ESetting>,
    private val systemServices: SystemServices
) {

    private val mObservers: SyncObservableDelegate<IObserver> = SyncObservableDelegate<IObserver>()

    /**
     * Request codes of alarms not yet received; clearAllCallReminders rebuilds a PendingIntent
     * from each code to cancel it.
     */
    private val mCallReminderAlarmIds: MutableSet<Int> = HashSet()
    /**
     * A random token created per instance and put into every alarm intent. The receiver ignores
     * any other token, so alarms set by an earlier instance are not delivered.
     */
    private val mCallReminderToken: String = UUID.randomUUID().toString()
    private val mCallReminderAlarmReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only this action is registered, so any other action fails the precondition.
            Preconditions.checkArgument(ACTION_CALL_REMINDER == intent.action,
                "Invalid call reminder action")
            Log.d(TAG, "Call reminder alarm goes off! Intent = $intent")
            if (intent.extras != null) {
                val unknown = mApplication.getString(R.string.pr_status_unknown)
                val undetermined = mApplication.getString(R.string.pr_status_undetermined)
                val extras = intent.extras!!
                // filter out any alarms that were scheduled from another instance of this app
                if (extras.getString(KEY_CALL_REMINDER_PACKAGE_NAME,
                        unknown) != mApplication.packageName
                ) {
                    return
                }
                // accept only alarms scheduled by this instance
                if (extras.getString(KEY_CALL_REMINDER_TOKEN) != mCallReminderToken) {
                    return
                }
                // Missing extras fall back to the localized unknown or undetermined strings, not
                // null.
                val name = extras.getString(KEY_CALL_REMINDER_NAME, unknown)
                val date = extras.getString(KEY_CALL_REMINDER_DATE, unknown)
                val content = extras.getString(KEY_CALL_REMINDER_CONTENT, undetermined)
                fireOnCallReminder(name, date, content)
                val requestCode = extras.getInt(KEY_CALL_REMINDER_ID, 0)
                Log.d(
                    TAG,
                    "Sent notification request for: " +
                            "Name = " + name + ", Date = " + date + ", Content = " + content +
                            ", ID = " + requestCode + ", request code = " + requestCode
                )
                // Forgets the fired alarm so that shutdown does not cancel it again.
                mCallReminderAlarmIds.remove(requestCode)
            }
        }
    }

    private fun init() {
        mApplication.registerReceiver(mCallReminderAlarmReceiver,
            IntentFilter(ACTION_CALL_REMINDER))
    }

    /**
     * Delay before a call reminder fires; the setting holds it in seconds.
     */
    private val callReminderDelay: Duration
        get() = Duration.ofSeconds(settings.getInt(ESetting.CallReminderDelay).toLong())

    /**
     * Schedules an alarm for a call reminder.
     */
    fun scheduleCallReminder(displayName: String, textContent: String) {
        // The date string records when the reminder was scheduled, in the default time zone and
        // locale.
        val c = Calendar.getInstance()
        val timeZone = c.timeZone
        val dateFormatter = DateFormat.getDateTimeInstance()
        dateFormatter.timeZone = timeZone
        val date = dateFormatter.format(Date())
        Log.d(
            TAG,
            "Scheduling... Name = " + displayName + ", Date = " + date +
                    ", Content = " + textContent + ", Delay = " + callReminderDelay
        )
        // The code is milliseconds modulo 1023, so it lies in 0..1022; for example, 5000 ms gives
        // 908. Reminders that get equal codes resolve to the same PendingIntent, so the later
        // alarm replaces the earlier one.
        val requestCode = (System.currentTimeMillis() % 1023).toInt()
        val alarmIntent = Intent(ACTION_CALL_REMINDER)
        // Limits delivery to this app's package, where the receiver is registered.
        alarmIntent.setPackage(mApplication.packageName)
        alarmIntent.putExtra(KEY_CALL_REMINDER_NAME, displayName)
        alarmIntent.putExtra(KEY_CALL_REMINDER_DATE, date)
        alarmIntent.putExtra(KEY_CALL_REMINDER_CONTENT, textContent)
        alarmIntent.putExtra(KEY_CALL_REMINDER_ID, requestCode)
        alarmIntent.putExtra(KEY_CALL_REMINDER_PACKAGE_NAME, mApplication.packageName)
        alarmIntent.putExtra(KEY_CALL_REMINDER_TOKEN, mCallReminderToken)
        val pendingIntent =
            PendingIntent.getBroadcast(mApplication, requestCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        // Elapsed realtime keeps counting during sleep and ignores wall-clock changes; for
        // example, a 30-second setting fires 30000 ms from now.
        val alarmTimeElapsedSysMilis = SystemClock.elapsedRealtime() + callReminderDelay.toMillis()
        val alarmManager = systemServices.alarmManager
        //We do not need requested alarm to be exact, we don't need absolute time be keeped.
        alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeElapsedSysMilis] = pendingIntent
        mCallReminderAlarmIds.add(requestCode)
        Log.d(TAG, "Scheduled call reminder alarm with ID $requestCode, request code = $requestCode")
    }

    private fun clearAllCallReminders() {
        Log.d(TAG, "Clearing all call reminders...")
        // Uses the same action and package as scheduling. PendingIntent matching ignores extras,
        // so this intent plus each stored code finds each alarm.
        val alarmIntent = Intent(ACTION_CALL_REMINDER)
        alarmIntent.setPackage(mApplication.packageName)
        for (requestCode in mCallReminderAlarmIds) {
            val pendingIntent =
                PendingIntent.getBroadcast(mApplication, requestCode, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = systemServices.alarmManager
            alarmManager.cancel(pendingIntent)
            Log.d(TAG, "Cleared reminder with request code = $requestCode")
        }
        mCallReminderAlarmIds.clear()
    }

    /**
     * Alarms are cancelled before the receiver is unregistered, and no reminder reaches observers
     * afterwards.
     */
    fun shutdown() {
        clearAllCallReminders()
        mApplication.unregisterReceiver(mCallReminderAlarmReceiver)
    }

    private fun fireOnCallReminder(name: String, date: String, content: String) {
        mObservers.notifyObservers(
            INotificationAction<IObserver> { observer ->
                observer.onCallReminder(
                    name,
                    date,
                    content
                )
            }
        )
    }

    /**
     * Exposes the observer delegate for registration only.
     */
    val observable: IObservable<IObserver>
        get() = mObservers

    /**
     * An interface for observing call reminder events.
     */
    interface IObserver {
        fun onCallReminder(name: String, date: String, content: String)
    }

    companion object {
        private const val TAG = "CallReminders"
        /**
         * The scheduler writes these keys and the receiver reads them back.
         */
        private const val ACTION_CALL_REMINDER = "ACTION_CALL_REMINDER"
        const val KEY_CALL_REMINDER_NAME = "KEY_CALL_REMINDER_NAME"
        const val KEY_CALL_REMINDER_DATE = "KEY_CALL_REMINDER_DATE"
        private const val KEY_CALL_REMINDER_CONTENT = "KEY_CALL_REMINDER_CONTENT"
        private const val KEY_CALL_REMINDER_ID = "KEY_CALL_REMINDER_ID"
        private const val KEY_CALL_REMINDER_PACKAGE_NAME = "KEY_CALL_REMINDER_PACKAGE_NAME"
        private const val KEY_CALL_REMINDER_TOKEN = "KEY_CALL_REMINDER_TOKEN"
    }

    /**
     * This block sits after every property, so the receiver already exists when it is registered.
     */
    init {
        init()
    }
}

/*
 * Keeps a Stretto notification channel in step with the settings and the SIP stack, and acts on
 * provisioning commands that arrive over it. The init block combines the latest SipStackManager, a
 * should-run flag and fresh channel settings, debounces them, and on each emission creates the SDK
 * api if it is missing, then replaces or disconnects the channel. The api and channel fields are
 * changed only inside that subscriber, which runs on the computation scheduler. Incoming
 * notifications go through apiHandler to handleNotification, which maps the event type and parses
 * the JSON command. It then reprovisions or logs out, retrying every second while a call or
 * conference is live.
 */
package com.lanvino.common.sns

import android.content.Context
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.rx.BoolSettingFlowable
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.util.rx.StringSettingFlowable
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.StrettoNotificationChannel
import com.counterpath.sdk.StrettoNotificationServiceApi
import com.counterpath.sdk.handler.StrettoNotificationServiceHandler
import com.counterpath.sdk.pb.NotificationService
import com.counterpath.sdk.pb.WebSocketSettings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.threeten.bp.Duration

class StrettoNotificationService(
    private val context: Context,
    sipStackManagerObservable: Observable<SipStackManager>,
    private val settings: Settings,
    private val rxSettingsOwner: RxSettingsOwner,
    private val callsApi: CallsApiImpl,
    private val collaborationController: CollaborationController,
    private val provisioning: IProvisioning
) {

    private val featureSnsFlowable = BoolSettingFlowable(settings, ESetting.FeatureStrettoNotificationService)
    private val snsEnabledFlowable = BoolSettingFlowable(settings, ESetting.StrettoNotificationServiceEnabled)
    private val snsGroupFlowable = StringSettingFlowable(settings, ESetting.SnsGroup)
    private val snsWebSocketUrlFlowable = StringSettingFlowable(settings, ESetting.SnsWebSocketUrl)
    private val pushTokenFlowable = StringSettingFlowable(settings, ESetting.GcmRegistrationId)
    /**
     * Holds the subscription made in init; nothing in this class disposes it.
     */
    val diposable: Disposable
    /**
     * Created on the first emission and reused afterwards; it stays null if
     * StrettoNotificationServiceApi.get returns null, and then the next emission tries again.
     */
    private var api: StrettoNotificationServiceApi? = null
    /**
     * Current channel; each emission that says the service should run replaces it with a new one,
     * after the previous one is disconnected.
     */
    private var channel: StrettoNotificationChannel? = null

    /**
     * SDK callbacks; only onNotification does more than log, passing type, data and timestamp on
     * to handleNotification.
     */
    private val apiHandler = object : StrettoNotificationServiceHandler {
        override fun onNotification(channel: StrettoNotificationChannel, evt: NotificationService.NotificationHandlerEvents.OnNotificationEvent) {
            Log.d(SNS, "Type: " + evt.eventType + ", data: " + evt.eventData)
            handleNotification(evt.eventType, evt.eventData, evt.eventDateMillis)
        }

        override fun onChannelStateChanged(channel: StrettoNotificationChannel, evt: NotificationService.NotificationHandlerEvents.OnChannelStateChangedEvent) {
            // fromSdkValue falls back to Disconnected for an unmapped number, so logging still
            // gets a state.
            val newState = ChannelState.fromSdkValue(evt.newState)
            val oldState = ChannelState.fromSdkValue(evt.oldState)
            Log.d(SNS, "New state: $newState, old state: $oldState")
        }

        override fun onError(channel: StrettoNotificationChannel, evt: NotificationService.NotificationHandlerEvents.onErrorEvent) {
            Log.d(SNS, "Error number: " + evt.errNum + ", message: " + evt.errorText)
        }
    }

    /**
     * The getter builds a new chain on each access; WebSocketSettingsMapper turns every URL value
     * into WebSocketSettings.
     */
    private val webSocketSettingsFlowable: Flowable<WebSocketSettings>
        get() = snsWebSocketUrlFlowable.flowable
                .map(WebSocketSettingsMapper)

    private val channelSettingsFlowable: Flowable<NotificationService.ChannelSettings>
        get() {
            // combineLatest waits until all four sources have emitted once, and after that any
            // single change rebuilds the whole ChannelSettings.
            return combineLatest(
                    rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST),
                    snsGroupFlowable.flowable,
                    webSocketSettingsFlowable,
                    pushTokenFlowable.flowable)
                    .observeOn(Schedulers.computation())
                    .map { tuple ->
                        val username = tuple.component1()
                        // The tuple order follows the sources above: behaviorObservable value,
                        // group, web socket settings, push token; the call below takes group
                        // before username.
                        val group = tuple.component2()
                        val webSocketSettings = tuple.component3()
                        val pushToken = tuple.component4()
                        createChannelSettings(context, group, username, settings, webSocketSettings, pushToken)
                    }
        }

    /**
     * Feeds the feature flag, the enabled flag and the behaviorObservable value to
     * ServiceShouldBeStartedMapper; for example, (true, true, "") maps to false, which leads to a
     * disconnect.
     */
    private val serviceShouldBeStartedFlowable: Flowable<Boolean>
        get() = Flowables.combineLatest(
                featureSnsFlowable.flowable,
                snsEnabledFlowable.flowable,
                rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST))
                .observeOn(Schedulers.computation())
                .map(ServiceShouldBeStartedMapper)

    init {
        diposable = Flowables.combineLatest(
                sipStackManagerObservable.toFlowable(BackpressureStrategy.LATEST),
                serviceShouldBeStartedFlowable,
                channelSettingsFlowable)
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(Schedulers.computation())
                .subscribe({ (sipStackManager, booleanValue, settings) ->
                    if (api == null) {
                        Log.d(SNS, "Api does not exist. Creating...")
                        // The api is bound to the stack manager of the first emission and is not
                        // rebuilt when a later one arrives.
                        api = StrettoNotificationServiceApi.get(sipStackManager.sipPhone as SipPhone)
                        if (api == null) {
                            Log.e(SNS, "Api could not be created.")
                            // Skips channel handling for this emission; because api stays null,
                            // the next emission tries creation again.
                            return@subscribe
                        }
                        // The handler is added only right after creation, so it is not registered
                        // twice.
                        api?.addHandler(apiHandler)
                    }
                    if (booleanValue) {
                        Log.d(SNS, "Connecting to SNS...")
                        // The old channel is disconnected before a new one is created, so earlier
                        // channels made here are not left connected.
                        if (channel != null) {
                            Log.d(SNS, "Channel exists: " + channel!!.handle() + ", disconnecting...")
                            channel?.Disconnect()
                        }
                        // The order matters: create, configure with the latest ChannelSettings,
                        // then Connect, so the connection uses the current settings.
                        Log.d(SNS, "Creating channel...")
                        channel = api?.createChannel()
                        Log.d(SNS, "Configure channel " + channel!!.handle() + ".")
                        channel?.ConfigureChannelSettings(settings)
                        Log.d(SNS, "Connect to " + channel!!.handle() + ".")
                        channel?.Connect()
                    } else {
                        // The channel is disconnected but kept in the field; the next true
                        // emission disconnects it again and then replaces it.
                        Log.d(SNS, "Service should not be running.")
                        if (channel != null) {
                            Log.d(SNS, "Disconnecting channel " + channel!!.handle() + "...")
                            channel?.Disconnect()
                        }
                    }
                }, SubscriptionErrorConsumer)
    }

    fun ensureServiceStarted() {
    }

    enum class ChannelState private constructor(val sdkValue: Int) {
        Disconnected(0),
        Connecting(1),
        Connected(2),
        Failed(3),
        ;

        companion object {
            /**
             * A linear search over values(); an unknown number reports through CrashInDebug and
             * yields Disconnected, so 7, for example, gives Disconnected.
             */
            fun fromSdkValue(sdkValue: Int): ChannelState {
                var res: ChannelState? = null
                for (channelState in ChannelState.values()) {
                    if (channelState.sdkValue == sdkValue) {
                        res = channelState
                        break
                    }
                }
                if (res == null) {
                    CrashInDebug.with("ChannelState", "Unknown value: $sdkValue")
                    res = Disconnected
                }
                return res
            }
        }
    }

    private enum class EventType private constructor() {
        Unknown,
        ServiceMessage,
        Provisioning,
        ;

        internal companion object {
            /**
             * Maps the event codes CSM, UNK and PROV; any other string reports through
             * CrashInDebug and is treated as Unknown.
             */
            fun fromSdkValue(sdkValue: String): EventType {
                return when {
                    sdkValue == "CSM" -> ServiceMessage
                    sdkValue == "UNK" -> Unknown
                    sdkValue == "PROV" -> Provisioning
                    else -> {
                        CrashInDebug.with(SNS, "Unknown value: $sdkValue")
                        Unknown
                    }
                }
            }
        }
    }

    enum class Command {
        Error,
        Unknown,
        Refresh,
        Logout,
        ;

        companion object {
            /**
             * Reads the cmd field of a JSON object, so {"cmd":"logout"} gives Logout; other cmd
             * strings give Unknown, while malformed JSON or a missing cmd throws and yields Error.
             */
            fun parseJson(jsonString: String): Command {
                return try {
                    val jsonObject = JSONObject(jsonString)

                    when (jsonObject.getString("cmd")) {
                        "refresh" -> Refresh
                        "logout" -> Logout
                        else -> Unknown
                    }
                } catch (e: Exception) {
                    CrashInDebug.with("StrettoNotificationService", e)
                    Error
                }
            }
        }
    }

    private fun handleNotification(eventTypeString: String, eventData: String, eventDateMillis: Long) {
        // The event date is ignored; only Provisioning events lead to any action.
        when (EventType.fromSdkValue(eventTypeString)) {
            EventType.ServiceMessage -> Log.w(SNS, "Got service message, don't know what to do with it.")

            EventType.Provisioning -> handleProvisioningNotification(eventData)

            EventType.Unknown -> Log.w(SNS, "Got Unknown.")
        }
    }

    private fun handleProvisioningNotification(eventData: String) {
        handleProvisioningNotification(Command.parseJson(eventData))
    }

    /**
     * Public entry point that takes an already parsed command; Error and Unknown are only logged.
     */
    fun handleProvisioningNotification(command: Command) {
        when (command) {
            Command.Error -> Log.e(SNS, "Got an error.")

            Command.Unknown -> Log.w(SNS, "Got an unknown command.")

            Command.Refresh -> reprovision()

            Command.Logout -> logout()
        }
    }

    private fun logout() {
        // A call or a live conference postpones the logout, which re-checks every second through
        // ThreadExecutors until both are clear, with no limit on attempts.
        if (callsApi.getMostImportantCall() != null || collaborationController.isConferenceLive) {
            Log.inDebug(SNS, "In conversation, postponing logout.")
            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1), java.lang.Runnable { logout() })
            return
        }

        Log.d(SNS, "Executing logout command.")
        provisioning.logOut()
    }

    private fun reprovision() {
        // Postponed in the same way as logout, then triggerRefresh runs once nothing is in
        // progress.
        if (callsApi.getMostImportantCall() != null || collaborationController.isConferenceLive) {
            Log.inDebug(SNS, "In conversation, postponing reprovision.")
            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1), java.lang.Runnable { reprovision() })
            return
        }

        Log.d(SNS, "Reprovision.")
        provisioning.triggerRefresh()
    }
}

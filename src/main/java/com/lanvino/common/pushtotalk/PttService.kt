/*
 * Runs the SDK push-to-talk service from one debounced subscription that combines the SIP stack,
 * the push-to-talk on/off setting and the service settings. The first item fetches the SDK api for
 * the stack's phone, registers the handler and keeps the api. Each item then starts or stops the
 * service. The handler turns SDK status events into the status subject and passes session events
 * to the listener. Sessions can start only once the api has been fetched, so startSession returns
 * null before then.
 */
package com.lanvino.common.pushtotalk

import androidx.annotation.StringRes
import com.counterpath.sdk.PushToTalkApi
import com.counterpath.sdk.PushToTalkSession
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.handler.PushToTalkHandler
import com.counterpath.sdk.pb.PushToTalk as SdkPtt
import com.counterpath.sdk.pb.PushToTalk.PttEvents
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.BoolSettingRxObservable
import com.lanvino.common.util.rx.IntSettingRxObservable
import com.lanvino.common.util.rx.SettingRxObservable
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * The push-to-talk service of the client: the SDK's service, started while push-to-talk is on and
 * configured from the provisioned transport settings, the enabled channels and the own identity;
 * its status as the SDK reports it, and its sessions, whose events go to the [listener].
 */
class PttService(
    private val pushToTalk: PushToTalk,
    private val settings: Settings,
    sipStackManagerObservable: Observable<SipStackManager>,
    private val ownIdentity: () -> PttIdentity?
) {

    /** In the order of the SDK's service status values. */
    enum class Status(@StringRes val stringRes: Int) {
        Disabled(R.string.tPttStatusDisabled),
        Connecting(R.string.tPttStatusConnecting),
        Connected(R.string.tPttStatusConnected),
        Failed(R.string.tPttStatusFailed)
    }

    class ServiceStatus(val status: Status)

    /** Settings of the media the service sends and receives. */
    class GeneralSettings(val dropNonSsrcUdpPackets: Boolean, val ssrcValue: Int)

    /** Hears the sessions of the service (on the SDK's thread). */
    interface Listener {
        fun onIncomingSession(session: PushToTalkSession, channelId: String, caller: SdkPtt.PttIdentity)
        fun onSessionStateChanged(session: PushToTalkSession, state: Int, talker: SdkPtt.PttIdentity?)
    }

    /**
     * Events that arrive while this is null are dropped, as the handler calls it null-safely;
     * PttConversations sets itself here when it is constructed.
     */
    var listener: Listener? = null

    /**
     * Starts as Disabled, so subscribers get a status before the SDK reports any.
     */
    private val statusSubject = BehaviorSubject.createDefault(ServiceStatus(Status.Disabled))

    /** The status now, then each change. */
    val serviceStatusFlowable: Flowable<ServiceStatus>
        get() = statusSubject.toFlowable(BackpressureStrategy.LATEST)

    /**
     * Written on the computation thread of the debounced subscription and read by startSession on
     * its callers' threads.
     */
    @Volatile
    private var api: PushToTalkApi? = null

    /**
     * Emits once both settings have emitted and again on each change of either.
     */
    val generalSettings: Observable<GeneralSettings>
        get() = Observables.combineLatest(BoolSettingRxObservable(settings, ESetting.PttDropNonSsrcUdpPackets).observable,
            IntSettingRxObservable(settings, ESetting.PttSsrcValue).observable).map(PttServiceGeneralSettingsMapper)

    /** The service's settings, again after each change of one they are made of. */
    private val serviceSettings: Observable<SdkPtt.PttServiceSettings>
        get() = Observables.combineLatest(
            Observable.merge(TRANSPORT_SETTINGS.map { setting ->
                SettingRxObservable<Any>(settings, setting) { settings.getSettingValue(setting).value ?: "" }.observable
            }),
            generalSettings) { _, general -> serviceSettingsOf(general) }

    private val handler = object : PushToTalkHandler {
        override fun onServiceStatusChanged(api: PushToTalkApi, evt: PttEvents.ServiceStatusChangedEvent) {
            Log.d(TAG, "Service status ${evt.status} ${evt.reason}")
            // The SDK's status number indexes Status by position, e.g. 2 gives Connected, so it
            // must be 0 to 3.
            statusSubject.onNext(ServiceStatus(Status.values()[evt.status]))
        }

        override fun onIncomingSession(session: PushToTalkSession, evt: PttEvents.IncomingSessionEvent) {
            listener?.onIncomingSession(session, evt.channelId, evt.caller)
        }

        override fun onSessionStateChanged(session: PushToTalkSession, evt: PttEvents.SessionStateChangedEvent) {
            listener?.onSessionStateChanged(session, evt.state, evt.talker)
        }
    }

    /**
     * The 100 ms debounce folds a burst of changes, such as several transport settings set
     * together, into one start or stop. An error ends the subscription after it is handed to
     * CrashInDebug.
     */
    private val disposable: Disposable = Observables.combineLatest(sipStackManagerObservable, pushToTalk.isEnabledObservable(), serviceSettings)
        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
        .subscribe({ (sipStackManager, enabled, serviceSettings) ->
            val sdk = api ?: PushToTalkApi.get(sipStackManager.sipPhone as SipPhone).also {
                // The handler is added only when the api is first fetched; a later SIP stack item
                // reuses the kept api.
                it.addHandler(handler)
                api = it
            }
            // While enabled, each settings change calls startService again with the rebuilt
            // settings.
            if (enabled) sdk.startService(serviceSettings) else sdk.stopService()
        }, { CrashInDebug.with(TAG, it) })

    /** A session with the channel or the peer; null while the service has not started. */
    fun startSession(channelId: String?, peer: PttIdentity?): PushToTalkSession? =
        api?.startSession(channelId, peer?.toSdkIdentity())

    /**
     * Reads the transport values from settings when it runs; the merged stream only signals that
     * one of them changed.
     */
    private fun serviceSettingsOf(general: GeneralSettings) = SdkPtt.PttServiceSettings().apply {
        sessionTimeoutSeconds = settings.getInt(ESetting.PttSessionTimeout)
        unicastPort = settings.getInt(ESetting.PttUnicastPort)
        keepAliveSeconds = settings.getInt(ESetting.PttKeepAlive)
        confServiceAddress = settings.getStr(ESetting.PttConfServiceAddress)
        operationMode = settings.getInt(ESetting.PttOperationMode)
        dropNonSsrcUdpPackets = general.dropNonSsrcUdpPackets
        ssrcValue = general.ssrcValue
        // A null start or end of a range becomes an empty string.
        settings.getList(ESetting.PttUnicastIpRanges, PttUnicastIpRange::class.java).forEach { range ->
            unicastIpRangesList.add(SdkPtt.PttUnicastIpRange().also { it.start = range.start ?: ""; it.end = range.end ?: "" })
        }
        // While channels are off, the channel list stays empty.
        if (settings.getBool(ESetting.PushToTalkChannelsEnabled)) channelsList.addAll(settings.getList(ESetting.PttEnabledChannels, String::class.java))
        // Without an own identity, the local identity is left unset.
        ownIdentity()?.let { localIdentity = it.toSdkIdentity() }
    }

    private companion object {
        const val TAG = "PttService"
        /**
         * A change of any of these rebuilds the service settings. The two channel settings are
         * included so that enabling a channel or switching channels off reaches the service.
         */
        val TRANSPORT_SETTINGS = listOf(ESetting.PttSessionTimeout, ESetting.PttUnicastPort, ESetting.PttKeepAlive,
            ESetting.PttConfServiceAddress, ESetting.PttUnicastIpRanges, ESetting.PttOperationMode,
            ESetting.PttEnabledChannels, ESetting.PushToTalkChannelsEnabled)
    }
}

package com.lanvino.common.modules

import android.app.NotificationManager
import android.content.Context
import androidx.annotation.StringRes
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.crashlytics.LocalCrashlytics
import com.lanvino.common.modules.android.AndroidSoundInfo
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.CallActivityStarter
import com.lanvino.common.modules.android.CallHeads
import com.lanvino.common.modules.android.LivingActivitiesTracker
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.messagingandpresence.UseCaseHandleErrorDeliveredByFcmForSipMessageSend
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.notification.NotificationStatus
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.pushtotalk.PttDebug
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderAdapter
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderBespokeLe
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderRxLe
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderSpp
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.sdkwrapper.MediaEncryption
import com.lanvino.common.ui.ConfigurationChangeNotifier
import com.lanvino.common.uiframework.presenters.PresenterManager
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.Log
import com.lanvino.common.util.ScreenRecorderUI
import com.lanvino.common.util.device.Device
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The program's object graph: creates the controllers and modules on first use, hands them out,
 * and shuts down those that were registered with [registerForShutdown], newest first.
 */
object BriaGraph {
    private const val TAG = "BriaGraph"

    /** Set by [initialize]; its backing field is public, for the Java callers. */
    lateinit var application: BriaApplication

    private val shutdownActions = ArrayList<() -> Unit>()

    fun initialize(application: BriaApplication) {
        this.application = application
    }

    val settings: Settings by lazy { Settings.get(application) }

    val accounts: IAccounts by lazy { Accounts.get(application) }

    val brandedStrings: BrandedStrings by lazy(BrandedStringsProvider)

    val coloring: Coloring by lazy { Coloring() }

    val branding: Branding by lazy(BrandingProvider)

    val guiVisibilityStore: GuiVisibilityStore by lazy { GuiVisibilityStore(settings) }

    val systemServices: SystemServices by lazy { SystemServices(application) }

    val notificationManager: NotificationManager by lazy {
        application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    val device: Device by lazy { Device() }

    val androidSoundInfo: AndroidSoundInfo by lazy { AndroidSoundInfo(application) }

    val backgroundOrForegroundObservable: BackgroundOrForegroundObservable by lazy {
        BackgroundOrForegroundObservable(application)
    }

    val livingActivitiesTracker: LivingActivitiesTracker by lazy { LivingActivitiesTracker(application) }

    val toaster: Toaster by lazy { Toaster(application, backgroundOrForegroundObservable) }

    val screenRecorderUI: ScreenRecorderUI by lazy { ScreenRecorderUI(application) }

    val crashlytics: ICrashlytics by lazy { LocalCrashlytics() }

    val licenseController: LicenseController by lazy { LicenseController() }

    /** The licence check the accounts consult before they register. */
    val licenseChecker: ILicenseChecker by lazy { licenseController }

    val phoneCtrl: PhoneController by lazy { PhoneController(application, systemServices.audioManager, device) }

    val videoController: VideoController by lazy { VideoController(application) }

    val deviceFeatures: com.lanvino.common.util.DeviceFeatures by lazy { com.lanvino.common.util.DeviceFeatures(application) }

    val ownPresenceManager: OwnPresenceManager by lazy { OwnPresenceManager(settings, accounts) }

    val collaborationController: CollaborationController by lazy { CollaborationController() }

    val mediaEncryption: MediaEncryption by lazy { MediaEncryption(settings) }

    val callHeads: CallHeads by lazy { CallHeads() }

    val callActivityStarter: CallActivityStarter by lazy { CallActivityStarter() }

    val notificationStatus: NotificationStatus by lazy { NotificationStatus(application, accounts) }

    val notificationsHandler: NotificationsHandler by lazy { NotificationsHandler(notificationManager) }

    val briaApiNotifications: NotificationBriaApi by lazy(BriaApiNotificationsProvider)

    val pushToTalk: PushToTalk by lazy { PushToTalk(settings) }

    val pttConversations: PttConversations by lazy { PttConversations() }

    val networkStateReceiver: NetworkStateReceiver by lazy { NetworkStateReceiver(application) }

    val presenterManager: PresenterManager by lazy { PresenterManager() }

    val configurationChangeNotifier: ConfigurationChangeNotifier by lazy { ConfigurationChangeNotifier(application) }

    private val coordinatedEventAggregator: CoordinatedEventAggregator by lazy { CoordinatedEventAggregator() }

    /** Where the screens listen for the coordinated events. */
    val coordinatedEventAggregatorListenerSide: CoordinatedEventAggregator get() = coordinatedEventAggregator

    /** Where the controllers send the coordinated events. */
    val coordinatedEventAggregatorPublishSide: CoordinatedEventAggregator get() = coordinatedEventAggregator

    val permissionChecker: PermissionChecker by lazy { PermissionChecker(application) }

    val permissionsObservable: PermissionsObservable by lazy { PermissionsObservable(permissionChecker) }

    val billingCtrl: BillingCtrl by lazy(BillingCtrlProvider)

    val goodReviewDriver: com.lanvino.common.modules.store.GoodReviewDriver by lazy {
        com.lanvino.common.modules.store.GoodReviewDriver(application)
    }

    val onboardingModule: com.lanvino.common.controller.onboarding.OnboardingModule by lazy {
        com.lanvino.common.controller.onboarding.OnboardingModule(application)
    }

    val ssmController: com.lanvino.common.controller.ssm.SsmController by lazy {
        com.lanvino.common.controller.ssm.SsmController(application)
    }

    val biometricAuthentication: com.lanvino.common.authentication.BiometricAuthentication by lazy(BiometricAuthenticationProvider)

    val cpAnalytics: com.lanvino.common.analytics.CpAnalytics by lazy { com.lanvino.common.analytics.CpAnalytics(application) }

    val provisioning: IProvisioning by lazy {
        registerForShutdown(Provisioning(application, settings, networkStateReceiver)) { it.destroy() }
    }

    val pttDebug: PttDebug by lazy { PttDebug() }

    /** The thread of the instant-messaging work: storage, file transfers, message lists. */
    val imExecutorService: ScheduledExecutorService by lazy {
        registerForShutdown(singleThreadScheduledAndLoggedExecutorFactory()) { it.shutdown() }
    }

    val ainaPttVoiceResponderAdapter: AinaPttVoiceResponderAdapter by lazy {
        AinaPttVoiceResponderAdapter(settings, systemServices, AinaPttVoiceResponderBespokeLe(systemServices), AinaPttVoiceResponderSpp(systemServices),
            AinaPttVoiceResponderRxLe(systemServices), pushToTalk, pttConversations, pttDebug, permissionsObservable) { Log.i(TAG, "emergency") }
    }

    val wizardManager: WizardManager by lazy { WizardManager(application, settings, permissionChecker, ainaPttVoiceResponderAdapter) }

    fun useCaseHandleErrorDeliveredByFcmForSipMessageSend() = UseCaseHandleErrorDeliveredByFcmForSipMessageSend()

    fun getString(@StringRes id: Int): String = application.getString(id)

    /** Runs [destroyer] on [instance] at [shutdown]; returns [instance]. */
    @Synchronized
    fun <T> registerForShutdown(instance: T, destroyer: (T) -> Unit): T {
        shutdownActions.add { destroyer(instance) }
        return instance
    }

    /** A new single-thread scheduled executor whose tasks' failures are logged. */
    fun singleThreadScheduledAndLoggedExecutorFactory(): ScheduledExecutorService =
        object : ScheduledThreadPoolExecutor(1) {
            override fun afterExecute(r: Runnable?, t: Throwable?) {
                super.afterExecute(r, t)
                // A scheduled task keeps its failure in its future, so t is null for it.
                val failure = t ?: (r as? Future<*>)?.takeIf { it.isDone && !it.isCancelled }?.let {
                    try {
                        it.get()
                        null
                    } catch (e: ExecutionException) {
                        e.cause
                    }
                }
                if (failure != null) Log.e(TAG, "Task failed", failure)
            }
        }

    fun shutdown() {
        val actions = synchronized(this) { shutdownActions.reversed().also { shutdownActions.clear() } }
        for (action in actions) {
            try {
                action()
            } catch (e: Exception) {
                Log.e(TAG, "shutdown step failed", e)
            }
        }
    }
}

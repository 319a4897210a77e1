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
import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatterHolder
import com.lanvino.common.controller.contacts.local.ContactNameFormatterHolder
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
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
import com.lanvino.common.uiframework.activities.Orion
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

    val mwi: com.lanvino.common.controller.accounts.core.mwi.Mwi by lazy { com.lanvino.common.controller.accounts.core.mwi.Mwi(accounts) }

    val brandedStrings: BrandedStrings by lazy(BrandedStringsProvider)

    val coloring: Coloring by lazy { Coloring() }

    val branding: Branding by lazy(BrandingProvider)

    /** The filter that matches search text and colours the matches in the brand tint: now, then after each tint change. */
    val queryFilter: io.reactivex.Observable<com.lanvino.common.uireusable.dataprovider.QueryFilter> by lazy {
        com.lanvino.common.util.rx.StringSettingRxObservable(settings, com.lanvino.common.controller.settings.ESetting.ColorBrandTint).observable
            .map { com.lanvino.common.uireusable.dataprovider.QueryFilter(com.lanvino.common.ui.PackedColor(Coloring.decodeColor(it))) }
    }

    val guiVisibilityStore: GuiVisibilityStore by lazy { GuiVisibilityStore(settings) }

    /** The account balance (airtime sharing) of the accounts. */
    val accountBalanceModule: com.lanvino.common.airtimesharing.AccountBalanceModule by lazy {
        com.lanvino.common.airtimesharing.AccountBalanceModule(application, settings)
    }

    val systemServices: SystemServices by lazy { SystemServices(application) }

    val notificationManager: NotificationManager by lazy {
        application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    val device: Device by lazy { Device() }

    val contentResolver: android.content.ContentResolver get() = application.contentResolver

    val androidSoundInfo: AndroidSoundInfo by lazy { AndroidSoundInfo(application) }

    val backgroundOrForegroundObservable: BackgroundOrForegroundObservable by lazy {
        BackgroundOrForegroundObservable(application)
    }

    val livingActivitiesTracker: LivingActivitiesTracker by lazy { LivingActivitiesTracker(application) }

    val toaster: Toaster by lazy { Toaster(application, backgroundOrForegroundObservable) }

    val screenRecorderUI: ScreenRecorderUI by lazy { ScreenRecorderUI(application) }

    val crashlytics: ICrashlytics by lazy { LocalCrashlytics() }

    /** Remote debugging with the help desk. */
    val remoteDebugController: com.lanvino.common.controller.remotedebug.RemoteDebugController by lazy {
        com.lanvino.common.controller.remotedebug.RemoteDebugController(application, settings)
    }

    val notificationRemoteDebug: com.lanvino.common.notification.NotificationRemoteDebug by lazy {
        registerForShutdown(com.lanvino.common.notification.NotificationRemoteDebug(application,
            androidx.core.app.NotificationManagerCompat.from(application), remoteDebugController, settings)) { it.destroy() }
    }

    /** The launcher shortcuts: a new message, and calls to the last numbers of the call log. */
    val shortcutManager: com.lanvino.common.uiframework.helpers.BriaShortcutManager by lazy {
        registerForShutdown(com.lanvino.common.uiframework.helpers.BriaShortcutManager(application, callLogRepo, settings,
            com.lanvino.common.util.rx.RxSettings(settings), com.lanvino.common.localization.LocaleChangedObservable(application))) { it.destroy() }
    }

    val licenseController: LicenseController by lazy { LicenseController() }

    /** The licence check the accounts consult before they register. */
    val licenseChecker: ILicenseChecker by lazy { licenseController }

    val phoneCtrl: PhoneController by lazy {
        // an account is up for calls once it is registered
        val accountUp = com.lanvino.common.javashims.JavaFunction1<com.lanvino.common.controller.accounts.core.Account, Boolean> {
            it.state == com.lanvino.common.controller.accounts.core.registration.ERegistrationState.Registered
        }
        if (settings.getBool(com.lanvino.common.controller.settings.ESetting.FeatureGenband))
            com.lanvino.common.controller.phone.genband.GenbandPhoneController(application, deviceFeatures, systemServices.audioManager, accountUp, device)
        else PhoneController(application, deviceFeatures, systemServices.audioManager, accountUp, device)
    }

    val videoController: VideoController by lazy { VideoController(application) }

    val notificationInCall: com.lanvino.common.notification.NotificationInCall by lazy { com.lanvino.common.notification.NotificationInCall(application) }

    /** Video can be offered on this account: the app has video, it is switched on, and the account is a SIP account. */
    fun canUseVideoWithAccount(account: com.lanvino.common.controller.accounts.core.Account): Boolean =
        settings.getBool(com.lanvino.common.controller.settings.ESetting.FeatureVideo) &&
                settings.getBool(com.lanvino.common.controller.settings.ESetting.VideoEnabled) &&
                account.type == com.lanvino.common.controller.accounts.core.types.EAccountType.Sip

    val deviceFeatures: com.lanvino.common.util.DeviceFeatures by lazy { com.lanvino.common.util.DeviceFeatures(application) }

    val ownPresenceRepository: com.lanvino.common.controller.presence.OwnPresenceRepository by lazy {
        com.lanvino.common.controller.presence.OwnPresenceRepository(application)
    }

    val ownPresenceManager: OwnPresenceManager by lazy { OwnPresenceManager(settings, accounts, ownPresenceRepository) }

    val collaborationController: CollaborationController by lazy { CollaborationController() }

    /** The Stretto Notification Service channel, kept in step with the settings and the login state. */
    val strettoNotificationService: com.lanvino.common.sns.StrettoNotificationService by lazy {
        com.lanvino.common.sns.StrettoNotificationService(application,
            com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable.getObservable(), settings,
            com.lanvino.common.util.rx.RxSettingsOwner(settings), phoneCtrl.callsApi, collaborationController, provisioning)
    }

    val contactsDB: ContactsDB by lazy { ContactsDB(application) }

    val commonNameFormatterHolder: CommonNameFormatterHolder by lazy { CommonNameFormatterHolder(settings) }

    val singleTouchToCallHelper: SingleTouchToCallHelper by lazy { SingleTouchToCallHelper(settings) }

    /** The call blocking list, kept in the settings. */
    fun getCallBlockingHelper(): com.lanvino.common.controller.phone.CallBlockingHelper =
        com.lanvino.common.controller.phone.CallBlockingHelper(settings)

    val buddyRequests: BuddyRequests by lazy { registerForShutdown(BuddyRequests()) { it.shutdown() } }

    val xmppRosterEventAggregator: XmppRosterEventAggregator by lazy {
        registerForShutdown(XmppRosterEventAggregator(accounts)) { it.shutdown() }
    }

    val xmppVCardEventAggregator: XmppVCardEventAggregator by lazy {
        registerForShutdown(XmppVCardEventAggregator(accounts)) { it.shutdown() }
    }

    val messagingAndPresence: MessagingAndPresence by lazy { MessagingAndPresence(settings) }

    val sipBuddyAccounts: SipBuddyAccounts by lazy { SipBuddyAccounts(accounts) }

    val presenceStatuses: PresenceStatuses by lazy { PresenceStatuses(settings) }

    val contactNameFormatterHolder: ContactNameFormatterHolder by lazy { ContactNameFormatterHolder(settings) }

    val sipBuddyNameFormatterHolder: SipBuddyNameFormatterHolder by lazy { SipBuddyNameFormatterHolder(settings) }

    val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder by lazy { XmppBuddyNameFormatterHolder(settings) }

    val genbandNameFormatterHolder: GenbandNameFormatterHolder by lazy { GenbandNameFormatterHolder(settings) }

    val ldapContactNameFormatterHolder: LdapContactNameFormatterHolder by lazy { LdapContactNameFormatterHolder(settings) }

    /** Orders XMPP buddies by the current formatter's sort name. */
    val xmppBuddyComparator: io.reactivex.Flowable<XmppBuddyComparator> get() = xmppBuddyNameFormatterHolder.flowable.map { XmppBuddyComparator(it) }

    val androidContactsChangeNotifier: AndroidContactsChangeNotifier by lazy {
        registerForShutdown(AndroidContactsChangeNotifier(contentResolver, permissionsObservable)) { it.shutdown() }
    }

    val contactsApi: ContactsApi by lazy {
        registerForShutdown(ContactsApi(application, androidContactsChangeNotifier) { contactsDB }) { it.destroy() }
    }

    val sipBuddyPresenceController: SipBuddyPresenceController by lazy {
        registerForShutdown(SipBuddyPresenceController(accounts, settings)) { it.shutdown() }
    }

    val xmppBuddies: XmppBuddies by lazy {
        registerForShutdown(
            XmppBuddies(
                application, settings, accounts, buddyRequests, xmppRosterEventAggregator, xmppVCardEventAggregator,
                xmppBuddyNameFormatterHolder, SingleThreadScheduledAndLoggedExecutor()
            ).also { it.additionalInit(billingCtrl.observable) }
        ) { it.shutdown() }
    }

    val sipBuddies: com.lanvino.common.controller.contacts.buddy.SipBuddies by lazy {
        registerForShutdown(
            com.lanvino.common.controller.contacts.buddy.SipBuddies(
                messagingAndPresence, sipBuddyPresenceController, contactsApi, contactsDB, permissionsObservable, ContactByIdFinder(this)
            )
        ) { it.shutdown() }
    }

    /** SIP and XMPP buddies together. */
    val buddies: com.lanvino.common.controller.contacts.buddy.Buddies by lazy(BuddiesProvider)

    val androidContactsRepository: com.lanvino.common.androidcontacts.AndroidContactsRepository by lazy {
        com.lanvino.common.androidcontacts.AndroidContactsRepository(
            contentResolver, settings, contactNameFormatterHolder, androidContactsChangeNotifier, permissionsObservable
        )
    }

    val favoritesApi: com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl by lazy {
        registerForShutdown(
            com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl(
                application, contactsApi, settings, com.lanvino.common.util.rx.RxSettingsOwner(settings), ContactByIdFinder(this)
            )
        ) { it.destroy() }
    }

    /** The LDAP directory, when the brand has the LDAP feature. */
    val ldapModule: com.lanvino.common.controller.contacts.ldap.LdapModule? by lazy {
        if (!settings.getBool(com.lanvino.common.controller.settings.ESetting.FeatureLdap)) null
        else registerForShutdown(com.lanvino.common.controller.contacts.ldap.LdapModule(settings, networkStateReceiver)) { it.destroy() }
    }

    /** The Genband friends and directory, when the brand has the Genband feature; waits for the SIP stack. */
    val genbandContactModule: com.lanvino.common.controller.contacts.genband.GenbandContactModule? by lazy {
        if (!settings.getBool(com.lanvino.common.controller.settings.ESetting.FeatureGenband)) null
        else registerForShutdown(
            com.lanvino.common.controller.contacts.genband.GenbandContactModule(
                application, accounts, sipBuddyPresenceController, networkStateReceiver, buddies, xmppBuddyNameFormatterHolder,
                com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable.getObservable().blockingFirst(), buddyRequests
            )
        ) { it.destroy() }
    }

    val teams: com.lanvino.common.teams.TeamsModule by lazy { com.lanvino.common.teams.TeamsModule(application) }

    /** The Android contact (or SIP buddy contact) with this id; null when there is none. */
    fun getContactById(contactId: String?): com.lanvino.common.controller.contacts.local.Contact? =
        com.lanvino.common.controller.contacts.local.getContactById(application, permissionChecker, contactsDB, sipBuddies, contactId)

    /** The contact on the device (Android contacts) with this id; null when there is none. */
    fun findContactByDeviceId(deviceId: String?): com.lanvino.common.controller.contacts.local.FindContactResult? =
        getContactById(deviceId)?.let { com.lanvino.common.controller.contacts.local.FindContactResult.LocalContact(it) }

    /** The contact, buddy, directory entry or voicemail that has this number; null when none. */
    fun findContactByNumber(number: String?): com.lanvino.common.controller.contacts.local.FindContactResult? =
        findContactByNumberAndName(number, null)

    /** The contact info known on this device for a number (as [findContactByNumber]); null when none. */
    fun getLocalContactInfo(number: String?): com.lanvino.common.controller.contacts.local.FindContactResult? =
        findContactByNumber(number)

    /** As [findContactByNumber], preferring the entry whose name is the given display name. */
    fun findContactByNumberAndName(number: String?, displayName: String?): com.lanvino.common.controller.contacts.local.FindContactResult? =
        com.lanvino.common.controller.contacts.local.findContactByNumberAndName(
            application, permissionChecker, contactsDB, sipBuddies, xmppBuddies.allBuddies, xmppBuddyNameFormatterHolder.current,
            settings, ldapModule, accounts, genbandContactModule, number, displayName
        )


    val mediaEncryption: MediaEncryption by lazy { MediaEncryption(settings) }

    val callHeads: CallHeads by lazy { CallHeads() }

    val callActivityStarter: CallActivityStarter by lazy { CallActivityStarter() }

    val notificationStatus: NotificationStatus by lazy { NotificationStatus(application, accounts) }

    val notificationsHandler: NotificationsHandler by lazy { NotificationsHandler(application, notificationManager) }

    val briaApiNotifications: NotificationBriaApi by lazy(BriaApiNotificationsProvider)

    val pushToTalk: PushToTalk by lazy { PushToTalk(settings) }

    val pttConversations: PttConversations by lazy {
        PttConversations(pttService, pttMute, pttAudioDevice, phoneCtrl, pttCallLog, notificationPtt, pttCallHead) {
            com.lanvino.common.pushtotalk.PttIdentity.fromSdkIdentity(it, xmppBuddies, xmppBuddyNameFormatterHolder.current)
        }
    }

    /** Push-to-talk from a hardware button that sends volume keys. */
    val pushToTalkAdapter: com.lanvino.common.pushtotalk.PushToTalkAdapter by lazy {
        com.lanvino.common.pushtotalk.PushToTalkAdapter(pttConversations)
    }

    val pttChannels: com.lanvino.common.pushtotalk.PttChannels by lazy {
        registerForShutdown(com.lanvino.common.pushtotalk.PttChannels(settings)) { it.shutdown() }
    }

    val pttMute: com.lanvino.common.pushtotalk.PttMute by lazy { com.lanvino.common.pushtotalk.PttMute(settings) }

    val pttCallHead: com.lanvino.common.pushtotalk.PttCallHead by lazy { com.lanvino.common.pushtotalk.PttCallHead() }

    /** The push-to-talk service, on the SIP stack's phone, in the name of the primary account. */
    val pttService: com.lanvino.common.pushtotalk.PttService by lazy {
        com.lanvino.common.pushtotalk.PttService(pushToTalk, settings, com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable.getObservable()) {
            accounts.primaryAccount?.let { com.lanvino.common.pushtotalk.PttIdentity.fromAccount(it, xmppBuddies, xmppBuddyNameFormatterHolder.current) }
        }
    }

    val pttAudioDevice: com.lanvino.common.pushtotalk.PttAudioDevice by lazy {
        com.lanvino.common.pushtotalk.PttAudioDevice(settings, application, phoneCtrl)
    }

    val notificationPtt: com.lanvino.common.notification.NotificationPtt by lazy {
        com.lanvino.common.notification.NotificationPtt(application, settings,
            androidx.core.app.NotificationManagerCompat.from(application))
    }

    val powerCtrl: com.lanvino.common.controller.power.PowerCtrl by lazy {
        registerForShutdown(com.lanvino.common.controller.power.PowerCtrl(application, settings, provisioning)) { it.destroy() }
    }

    val callLogDatabase: com.lanvino.common.controller.calllog.db.CallLogDatabase by lazy {
        com.lanvino.common.controller.calllog.db.CallLogDatabase.create(application, settings)
    }

    val remoteCallLogStorage: com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage by lazy {
        registerForShutdown(com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage(application, settings, accounts,
            backgroundOrForegroundObservable, callLogDatabase.callLogDao(), callLogDatabase.syncDao())) { it.dispose() }
    }

    val callLogRepo: com.lanvino.common.controller.calllog.repository.CallLogRepository by lazy {
        com.lanvino.common.controller.calllog.repository.CallLogRepository(callLogDatabase.callLogDao(), remoteCallLogStorage, settings)
    }

    val pttCallLog: com.lanvino.common.controller.calllog.PttCallLog by lazy {
        com.lanvino.common.controller.calllog.PttCallLog(callLogDatabase.pttCallLogDao(), settings)
    }

    val callReminders: com.lanvino.common.controller.calllog.CallReminders by lazy {
        registerForShutdown(com.lanvino.common.controller.calllog.CallReminders(application, settings, systemServices)) { it.shutdown() }
    }

    val broadWorksModule: com.lanvino.common.controller.broadworks.BroadworksModule? by lazy(BroadworksModuleProvider)

    /** The web API that other apps on the device reach the phone through. */
    val briaServerController: com.lanvino.common.briaapi.WebApiController by lazy(WebApiControllerProvider)

    val networkStateReceiver: NetworkStateReceiver by lazy { NetworkStateReceiver(application) }

    val presenterManager: PresenterManager by lazy { PresenterManager() }

    /** Starts the activities (see [Orion]). */
    val orion: Orion by lazy { Orion(application) }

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

    val uiStorage: UiStorage by lazy { UiStorage() }

    val provisioning: IProvisioning by lazy {
        registerForShutdown(Provisioning(application, settings, networkStateReceiver)) { it.destroy() }
    }

    val pttDebug: PttDebug by lazy { PttDebug() }

    /** The thread of the instant-messaging work: storage, file transfers, message lists. */
    val imExecutorService: ScheduledExecutorService by lazy {
        registerForShutdown(singleThreadScheduledAndLoggedExecutorFactory()) { it.shutdown() }
    }

    private val chatRooms by lazy { com.lanvino.common.messagingandpresence.ChatRooms(settings) }

    private val groupChat by lazy { com.lanvino.common.controller.im.GroupChat(settings) }

    /** The messages and conversations of the current owner. */
    val imData: com.lanvino.common.controller.im.ImData by lazy {
        com.lanvino.common.controller.im.ImData.getInstance(application, settings.owner, settings, accounts, imExecutorService,
            com.lanvino.common.util.rx.RxSettings(settings), chatRooms, groupChat, application).also {
            it.attachSyncModule(registerForShutdown(com.lanvino.common.controller.im.remotestorage.ImSyncModule(settings, accounts)) { m -> m.dispose() })
        }
    }

    /** The chat rooms and their messages, of the current owner. */
    val CHAT_REPO: com.lanvino.common.controller.im.roomdb.ChatRepoImpl get() = imData.chatRepo

    val chatRoomApi: com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl by lazy {
        registerForShutdown(com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl(accounts, CHAT_REPO, imExecutorService)) { it.destroy() }
    }

    val chatApi: com.lanvino.common.controller.im.ChatApi by lazy {
        registerForShutdown(com.lanvino.common.controller.im.ChatApi(settings, accounts, imData, chatRoomApi, chatRooms, groupChat,
            imExecutorService, ::incomingSipMessageType, isComposingSource, fileUpload, fileTransfer)) { it.destroy() }
    }

    private fun incomingSipMessageType(account: com.lanvino.common.controller.accounts.core.Account, messageType: String,
                                       headers: List<com.counterpath.sdk.pb.Account.SipHeader>) =
        com.lanvino.common.messagingandpresence.resolveIncomingSipMessageType(messagingAndPresence, settings, account, messageType, headers)

    /** The chat messages that come as pushes ("tunnelMessage"). */
    val pushChatApi: com.lanvino.common.controller.im.push.PushChatApi by lazy {
        registerForShutdown(com.lanvino.common.controller.im.push.PushChatApi(PushMessageDispatcher.messages, accounts, imData,
            ::incomingSipMessageType)) { it.destroy() }
    }

    /** This device at the push server: its push token, registered for the accounts, and the push tests. */
    val pushServerClient: com.lanvino.common.push.PushServerClient by lazy {
        com.lanvino.common.push.PushServerClient(application, settings, accounts)
    }

    val draftInstantMessages: com.lanvino.common.controller.im.DraftInstantMessages by lazy {
        com.lanvino.common.controller.im.DraftInstantMessages()
    }

    val imListAdapterMentionsHelper: com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper by lazy {
        com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper(xmppBuddies)
    }

    val fileTransfer: com.lanvino.common.controller.im.filetransfer.FileTransferApi by lazy {
        registerForShutdown(com.lanvino.common.controller.im.filetransfer.FileTransferApi(application, settings, accounts,
            imExecutorService, imData, com.lanvino.common.mdm.Factories.getIOFactory())) { it.destroy() }
    }

    /**
     * Uploads of files to conversations; an uploaded file's link is sent again through the chat
     * as the message's text. The notifications show the uploads under way.
     */
    val fileUpload: com.lanvino.common.controller.im.filetransfer.FileUpload by lazy {
        com.lanvino.common.controller.im.filetransfer.FileUpload(settings, com.lanvino.common.util.rx.RxSettingsOwner(settings),
            accounts, imExecutorService, ::getString, { conversation, message ->
                when (message) {
                    is com.lanvino.common.controller.im.ConversationMessage.OneOnOne -> conversation.getOneOnOne()
                        ?.let { chatApi.sendMessage(it, message.text, message.entity.externalId) }
                    is com.lanvino.common.controller.im.ConversationMessage.ChatRoom -> conversation.getChatRoom()
                        ?.let { chatApi.sendMessage(it, message.text, message.entity.externalId) }
                }
            }, { notificationsHandler.updateUploads(it) }, imData)
    }

    /** The typing notices of the remote sides. */
    val isComposingSource: com.lanvino.common.controller.im.IsComposingSource by lazy {
        com.lanvino.common.controller.im.IsComposingSource()
    }

    val ainaPttVoiceResponderAdapter: AinaPttVoiceResponderAdapter by lazy {
        AinaPttVoiceResponderAdapter(settings, systemServices, AinaPttVoiceResponderBespokeLe(systemServices), AinaPttVoiceResponderSpp(systemServices),
            AinaPttVoiceResponderRxLe(systemServices), pushToTalk, pttConversations, pttDebug, permissionsObservable) { handleEmergencyButton() }
    }

    /**
     * The Aina device's emergency button, when provisioning enables it: a call to the emergency
     * number and the emergency page, each when provisioned.
     */
    private fun handleEmergencyButton() {
        if (!settings.getBool(com.lanvino.common.controller.settings.ESetting.EmergencyButtonEnabled)) return
        val number = settings.getStr(com.lanvino.common.controller.settings.ESetting.EmergencyButtonNumber)
        if (number.isNotEmpty()) phoneCtrl.call(number, null as com.lanvino.common.controller.accounts.core.Account?, "")
        val url = settings.getStr(com.lanvino.common.controller.settings.ESetting.EmergencyButtonUrl)
        if (url.isNotEmpty()) application.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The Aina push-to-talk device adapter, by the name the screens use. */
    val ainaAdapter: AinaPttVoiceResponderAdapter get() = ainaPttVoiceResponderAdapter

    val wizardManager: WizardManager by lazy { WizardManager(application, settings, permissionChecker, ainaPttVoiceResponderAdapter) }

    fun useCaseHandleErrorDeliveredByFcmForSipMessageSend() = UseCaseHandleErrorDeliveredByFcmForSipMessageSend(imData)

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

/*
 * Holds the app's shared objects. Each member is built the first time it is read, from the members
 * its initializer reads, and is then reused for the life of the process. Kotlin's default lazy is
 * synchronized, so concurrent first reads build one instance. A member read as a constructor
 * argument is built before the object that takes it, while a member read only inside a lambda is
 * built later, when the lambda runs. Members that need teardown pass through registerForShutdown
 * as they are built, and shutdown runs those teardowns in reverse build order.
 */
package com.lanvino.common.modules

import android.app.NotificationManager
import android.content.Context
import androidx.annotation.StringRes
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.messagingandpresence.resolveIncomingSipMessageType
import com.lanvino.common.controller.contacts.local.findContactByNumberAndName
import com.lanvino.common.controller.contacts.local.getContactById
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
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.analytics.CpAnalytics
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.authentication.BiometricAuthentication
import com.lanvino.common.briaapi.WebApiController
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.types.EAccountType
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.GroupChat
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.push.PushChatApi
import com.lanvino.common.controller.im.remotestorage.ImSyncModule
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.phone.CallBlockingHelper
import com.lanvino.common.controller.phone.genband.GenbandPhoneController
import com.lanvino.common.controller.power.PowerCtrl
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.ssm.SsmController
import com.lanvino.common.javashims.JavaFunction1
import com.lanvino.common.localization.LocaleChangedObservable
import com.lanvino.common.mdm.Factories
import com.lanvino.common.messagingandpresence.ChatRooms
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.notification.NotificationInCall
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.notification.NotificationRemoteDebug
import com.lanvino.common.push.PushServerClient
import com.lanvino.common.pushtotalk.PttAudioDevice
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.pushtotalk.PushToTalkAdapter
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.sns.StrettoNotificationService
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.helpers.BriaShortcutManager
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.util.rx.StringSettingRxObservable
import io.reactivex.Flowable
import io.reactivex.Observable

/**
 * The program's object graph: creates the controllers and modules on first use, hands them out,
 * and shuts down those that were registered with [registerForShutdown], newest first.
 */
object BriaGraph {
    private const val TAG = "BriaGraph"

    /** Set by [initialize]; its backing field is public, for the Java callers. */
    lateinit var application: BriaApplication

    private val shutdownActions = ArrayList<() -> Unit>()

    /**
     * Must run before the first read of any member whose initializer touches application;
     * otherwise that read throws UninitializedPropertyAccessException. Calling it again replaces
     * the reference, but members already built keep the application they were made with.
     */
    fun initialize(application: BriaApplication) {
        this.application = application
    }

    val settings: Settings by lazy { Settings.get(application) }

    val accounts: IAccounts by lazy { Accounts.get(application) }

    val mwi: Mwi by lazy { Mwi(accounts, application) }

    /**
     * The object handed to lazy serves as the initializer, so it must be a no-argument function
     * that returns BrandedStrings. The other lazy(...Provider) members below work the same way.
     */
    val brandedStrings: BrandedStrings by lazy(BrandedStringsProvider)

    val coloring: Coloring by lazy { Coloring() }

    val branding: Branding by lazy(BrandingProvider)

    /** The filter that matches search text and colours the matches in the brand tint: now, then after each tint change. */
    val queryFilter: Observable<QueryFilter> by lazy {
        // Each tint string the settings observable emits is decoded inside map into a new
        // QueryFilter; the lazy keeps only the Observable, not a filter.
        StringSettingRxObservable(settings, ESetting.ColorBrandTint).observable
            .map { QueryFilter(PackedColor(Coloring.decodeColor(it))) }
    }

    val guiVisibilityStore: GuiVisibilityStore by lazy { GuiVisibilityStore(settings) }

    /** The account balance (airtime sharing) of the accounts. */
    val accountBalanceModule: AccountBalanceModule by lazy {
        AccountBalanceModule(application, settings)
    }

    /**
     * One SystemServices shared by phoneCtrl (through its audioManager), callReminders, and the
     * push-to-talk adapter and responders.
     */
    val systemServices: SystemServices by lazy { SystemServices(application) }

    val notificationManager: NotificationManager by lazy {
        application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    val device: Device by lazy { Device() }

    /**
     * A getter, not a lazy: each read asks the application again, so it also fails if initialize
     * has not run.
     */
    val contentResolver: ContentResolver get() = application.contentResolver

    val androidSoundInfo: AndroidSoundInfo by lazy { AndroidSoundInfo(application) }

    val backgroundOrForegroundObservable: BackgroundOrForegroundObservable by lazy {
        BackgroundOrForegroundObservable(application)
    }

    val livingActivitiesTracker: LivingActivitiesTracker by lazy { LivingActivitiesTracker(application) }

    val toaster: Toaster by lazy { Toaster(application, backgroundOrForegroundObservable) }

    val screenRecorderUI: ScreenRecorderUI by lazy { ScreenRecorderUI(application) }

    val crashlytics: ICrashlytics by lazy { LocalCrashlytics() }

    /** Remote debugging with the help desk. */
    val remoteDebugController: RemoteDebugController by lazy {
        RemoteDebugController(application, settings)
    }

    val notificationRemoteDebug: NotificationRemoteDebug by lazy {
        // Registration happens while the instance is built, so destroy runs at shutdown only if
        // this member was read at least once. The same holds for every registered member below.
        registerForShutdown(NotificationRemoteDebug(application,
            NotificationManagerCompat.from(application), remoteDebugController, settings)) { it.destroy() }
    }

    /** The launcher shortcuts: a new message, and calls to the last numbers of the call log. */
    val shortcutManager: BriaShortcutManager by lazy {
        // Reading this first builds callLogRepo, which in turn builds callLogDatabase and
        // registers remoteCallLogStorage. Because that registration comes earlier, shutdown
        // destroys the shortcut manager before it disposes the remote storage. Each build gets its
        // own RxSettings and LocaleChangedObservable.
        registerForShutdown(BriaShortcutManager(application, callLogRepo, settings,
            RxSettings(settings), LocaleChangedObservable(application))) { it.destroy() }
    }

    val licenseController: LicenseController by lazy { LicenseController() }

    /** The licence check the accounts consult before they register. */
    val licenseChecker: ILicenseChecker by lazy { licenseController }

    /**
     * FeatureGenband is read once, at first access, so the chosen class stays for the process even
     * if the setting changes later. Both branches take the same arguments, and reading them builds
     * deviceFeatures and systemServices on demand.
     */
    val phoneCtrl: PhoneController by lazy {
        // an account is up for calls once it is registered
        val accountUp = JavaFunction1<Account, Boolean> {
            it.state == ERegistrationState.Registered
        }
        if (settings.getBool(ESetting.FeatureGenband))
            GenbandPhoneController(application, deviceFeatures, systemServices.audioManager, accountUp, device)
        else PhoneController(application, deviceFeatures, systemServices.audioManager, accountUp, device)
    }

    val videoController: VideoController by lazy { VideoController(application) }

    val notificationInCall: NotificationInCall by lazy { NotificationInCall(application) }

    /** Video can be offered on this account: the app has video, it is switched on, and the account is a SIP account. */
    fun canUseVideoWithAccount(account: Account): Boolean =
        settings.getBool(ESetting.FeatureVideo) &&
                settings.getBool(ESetting.VideoEnabled) &&
                account.type == EAccountType.Sip

    /**
     * Declared after phoneCtrl but built on demand, so declaration order inside this object does
     * not matter: the first read of phoneCtrl builds this.
     */
    val deviceFeatures: DeviceFeatures by lazy { DeviceFeatures(application) }

    val ownPresenceRepository: OwnPresenceRepository by lazy {
        OwnPresenceRepository(application)
    }

    val ownPresenceManager: OwnPresenceManager by lazy { OwnPresenceManager(settings, accounts, ownPresenceRepository) }

    val collaborationController: CollaborationController by lazy { CollaborationController() }

    /** The Stretto Notification Service channel, kept in step with the settings and the login state. */
    val strettoNotificationService: StrettoNotificationService by lazy {
        StrettoNotificationService(application,
            SipStackManagerInstanceObservable.getObservable(), settings,
            RxSettingsOwner(settings), phoneCtrl.callsApi, collaborationController, provisioning)
    }

    val contactsDB: ContactsDB by lazy { ContactsDB(application) }

    val commonNameFormatterHolder: CommonNameFormatterHolder by lazy { CommonNameFormatterHolder(settings) }

    val singleTouchToCallHelper: SingleTouchToCallHelper by lazy { SingleTouchToCallHelper(settings) }

    /** The call blocking list, kept in the settings. */
    fun getCallBlockingHelper(): CallBlockingHelper =
        CallBlockingHelper(settings)

    /**
     * One instance, passed to both xmppBuddies and genbandContactModule.
     */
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
    val xmppBuddyComparator: Flowable<XmppBuddyComparator> get() = xmppBuddyNameFormatterHolder.flowable.map { XmppBuddyComparator(it) }

    val androidContactsChangeNotifier: AndroidContactsChangeNotifier by lazy {
        registerForShutdown(AndroidContactsChangeNotifier(contentResolver, permissionsObservable)) { it.shutdown() }
    }

    val contactsApi: ContactsApi by lazy {
        // contactsDB is passed as a lambda, so ContactsApi builds it only when it calls for it.
        // androidContactsChangeNotifier is read, and so registered, first, which means shutdown
        // destroys ContactsApi before it shuts the notifier down.
        registerForShutdown(ContactsApi(application, androidContactsChangeNotifier) { contactsDB }) { it.destroy() }
    }

    val sipBuddyPresenceController: SipBuddyPresenceController by lazy {
        registerForShutdown(SipBuddyPresenceController(accounts, settings)) { it.shutdown() }
    }

    val xmppBuddies: XmppBuddies by lazy {
        // The arguments build and register buddyRequests and both event aggregators before
        // XmppBuddies exists, so those are shut down after it. additionalInit receives
        // billingCtrl's observable and runs before registration. If it throws, the lazy stays
        // unset and the next read tries again.
        registerForShutdown(
            XmppBuddies(
                application, settings, accounts, buddyRequests, xmppRosterEventAggregator, xmppVCardEventAggregator,
                xmppBuddyNameFormatterHolder, SingleThreadScheduledAndLoggedExecutor()
            ).also { it.additionalInit(billingCtrl.observable) }
        ) { it.shutdown() }
    }

    val sipBuddies: SipBuddies by lazy {
        registerForShutdown(
            SipBuddies(
                messagingAndPresence, sipBuddyPresenceController, contactsApi, contactsDB, permissionsObservable, ContactByIdFinder(this)
            )
        ) { it.shutdown() }
    }

    /** SIP and XMPP buddies together. */
    val buddies: Buddies by lazy(BuddiesProvider)

    val androidContactsRepository: AndroidContactsRepository by lazy {
        AndroidContactsRepository(
            contentResolver, settings, contactNameFormatterHolder, androidContactsChangeNotifier, permissionsObservable
        )
    }

    val favoritesApi: FavoritesApiImpl by lazy {
        registerForShutdown(
            FavoritesApiImpl(
                application, contactsApi, settings, RxSettingsOwner(settings), ContactByIdFinder(this)
            )
        ) { it.destroy() }
    }

    /** The LDAP directory, when the brand has the LDAP feature. */
    val ldapModule: LdapModule? by lazy {
        // lazy caches null as well: when FeatureLdap is off at first read, this stays null for the
        // process and nothing is registered for shutdown.
        if (!settings.getBool(ESetting.FeatureLdap)) null
        else registerForShutdown(LdapModule(settings, networkStateReceiver)) { it.destroy() }
    }

    /** The Genband friends and directory, when the brand has the Genband feature; waits for the SIP stack. */
    val genbandContactModule: GenbandContactModule? by lazy {
        // blockingFirst holds the reading thread until the SIP stack observable emits its first
        // value. The lazy's lock is held meanwhile, so other threads reading this member wait too.
        // With FeatureGenband off, the value is null and nothing blocks.
        if (!settings.getBool(ESetting.FeatureGenband)) null
        else registerForShutdown(
            GenbandContactModule(
                application, accounts, sipBuddyPresenceController, networkStateReceiver, buddies, xmppBuddyNameFormatterHolder,
                SipStackManagerInstanceObservable.getObservable().blockingFirst(), buddyRequests
            )
        ) { it.destroy() }
    }

    val teams: TeamsModule by lazy { TeamsModule(application) }

    /** The Android contact (or SIP buddy contact) with this id; null when there is none. */
    fun getContactById(contactId: String?): Contact? =
        getContactById(application, permissionChecker, contactsDB, sipBuddies, contactId)

    /** The contact on the device (Android contacts) with this id; null when there is none. */
    fun findContactByDeviceId(deviceId: String?): FindContactResult? =
        getContactById(deviceId)?.let { FindContactResult.LocalContact(it) }

    /** The contact, buddy, directory entry or voicemail that has this number; null when none. */
    fun findContactByNumber(number: String?): FindContactResult? =
        findContactByNumberAndName(number, null)

    /** The contact info known on this device for a number (as [findContactByNumber]); null when none. */
    fun getLocalContactInfo(number: String?): FindContactResult? =
        findContactByNumber(number)

    /** As [findContactByNumber], preferring the entry whose name is the given display name. */
    fun findContactByNumberAndName(number: String?, displayName: String?): FindContactResult? =
        findContactByNumberAndName(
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
        // The identity lambda runs for each SDK identity and reads xmppBuddies and the current
        // formatter at that moment, so later formatter changes apply. Building this first builds
        // the seven members passed before the lambda.
        PttConversations(pttService, pttMute, pttAudioDevice, phoneCtrl, pttCallLog, notificationPtt, pttCallHead) {
            PttIdentity.fromSdkIdentity(it, xmppBuddies, xmppBuddyNameFormatterHolder.current)
        }
    }

    /** Push-to-talk from a hardware button that sends volume keys. */
    val pushToTalkAdapter: PushToTalkAdapter by lazy {
        PushToTalkAdapter(pttConversations)
    }

    val pttChannels: PttChannels by lazy {
        registerForShutdown(PttChannels(settings)) { it.shutdown() }
    }

    val pttMute: PttMute by lazy { PttMute(settings) }

    val pttCallHead: PttCallHead by lazy { PttCallHead() }

    /** The push-to-talk service, on the SIP stack's phone, in the name of the primary account. */
    val pttService: PttService by lazy {
        // The lambda reads accounts.primaryAccount on every call, so a change of primary account
        // changes the identity; with no primary account it yields null.
        PttService(pushToTalk, settings, SipStackManagerInstanceObservable.getObservable()) {
            accounts.primaryAccount?.let { PttIdentity.fromAccount(it, xmppBuddies, xmppBuddyNameFormatterHolder.current) }
        }
    }

    val pttAudioDevice: PttAudioDevice by lazy {
        PttAudioDevice(settings, application, phoneCtrl)
    }

    val notificationPtt: NotificationPtt by lazy {
        NotificationPtt(application, settings,
            NotificationManagerCompat.from(application))
    }

    val powerCtrl: PowerCtrl by lazy {
        registerForShutdown(PowerCtrl(application, settings, provisioning)) { it.destroy() }
    }

    /**
     * One database; its DAOs feed remoteCallLogStorage, callLogRepo and pttCallLog.
     */
    val callLogDatabase: CallLogDatabase by lazy {
        CallLogDatabase.create(application, settings)
    }

    val remoteCallLogStorage: CallLogRemoteStorage by lazy {
        // Its teardown is dispose. The two DAOs come from callLogDatabase, which is built first.
        registerForShutdown(CallLogRemoteStorage(application, settings, accounts,
            backgroundOrForegroundObservable, callLogDatabase.callLogDao(), callLogDatabase.syncDao())) { it.dispose() }
    }

    val callLogRepo: CallLogRepository by lazy {
        // Reading this builds remoteCallLogStorage, so the remote storage's dispose step is
        // registered even when only the repository is used.
        CallLogRepository(callLogDatabase.callLogDao(), remoteCallLogStorage, settings)
    }

    val pttCallLog: PttCallLog by lazy {
        PttCallLog(callLogDatabase.pttCallLogDao(), settings)
    }

    val callReminders: CallReminders by lazy {
        registerForShutdown(CallReminders(application, settings, systemServices)) { it.shutdown() }
    }

    /**
     * Nullable: whatever the provider returns first, null included, is kept for the process.
     */
    val broadWorksModule: BroadworksModule? by lazy(BroadworksModuleProvider)

    /** The web API that other apps on the device reach the phone through. */
    val briaServerController: WebApiController by lazy(WebApiControllerProvider)

    /**
     * One receiver shared by ldapModule, genbandContactModule and provisioning.
     */
    val networkStateReceiver: NetworkStateReceiver by lazy { NetworkStateReceiver(application) }

    val presenterManager: PresenterManager by lazy { PresenterManager() }

    /** Starts the activities (see [Orion]). */
    val orion: Orion by lazy { Orion(application) }

    val configurationChangeNotifier: ConfigurationChangeNotifier by lazy { ConfigurationChangeNotifier(application) }

    /**
     * Private so that callers pick a side; both getters below return this one instance, so what
     * the controllers publish reaches the screens that listen.
     */
    private val coordinatedEventAggregator: CoordinatedEventAggregator by lazy { CoordinatedEventAggregator() }

    /** Where the screens listen for the coordinated events. */
    val coordinatedEventAggregatorListenerSide: CoordinatedEventAggregator get() = coordinatedEventAggregator

    /** Where the controllers send the coordinated events. */
    val coordinatedEventAggregatorPublishSide: CoordinatedEventAggregator get() = coordinatedEventAggregator

    val permissionChecker: PermissionChecker by lazy { PermissionChecker(application) }

    /**
     * Reading this builds permissionChecker first; the contacts members and the push-to-talk
     * adapter share the result.
     */
    val permissionsObservable: PermissionsObservable by lazy { PermissionsObservable(permissionChecker) }

    val billingCtrl: BillingCtrl by lazy(BillingCtrlProvider)

    val goodReviewDriver: GoodReviewDriver by lazy {
        GoodReviewDriver(application)
    }

    val onboardingModule: OnboardingModule by lazy {
        OnboardingModule(application)
    }

    val ssmController: SsmController by lazy {
        SsmController(application)
    }

    val biometricAuthentication: BiometricAuthentication by lazy(BiometricAuthenticationProvider)

    val cpAnalytics: CpAnalytics by lazy { CpAnalytics(application) }

    val uiStorage: UiStorage by lazy { UiStorage() }

    val provisioning: IProvisioning by lazy {
        // Members that take provisioning as an argument build it first. For example, powerCtrl's
        // first read registers provisioning and then powerCtrl, so shutdown destroys powerCtrl
        // before provisioning.
        registerForShutdown(Provisioning(application, settings, networkStateReceiver)) { it.destroy() }
    }

    val pttDebug: PttDebug by lazy { PttDebug() }

    /** The thread of the instant-messaging work: storage, file transfers, message lists. */
    val imExecutorService: ScheduledExecutorService by lazy {
        // One worker thread, so tasks queued here without delay run one at a time in submit order.
        // It registers before imData's sync module, fileTransfer, chatRoomApi and chatApi, which
        // are therefore torn down first, while the executor still runs. ExecutorService.shutdown
        // then refuses new work, while non-periodic tasks already queued still run under the
        // executor's default policy.
        registerForShutdown(singleThreadScheduledAndLoggedExecutorFactory()) { it.shutdown() }
    }

    /**
     * The same instance is handed to imData and chatApi, so both apply one rooms rule.
     */
    private val chatRooms by lazy { ChatRooms(settings) }

    private val groupChat by lazy { GroupChat(settings) }

    /** The messages and conversations of the current owner. */
    val imData: ImData by lazy {
        // settings.owner is read once, at first access; this lazy keeps the resulting ImData even
        // if the owner changes later.
        ImData.getInstance(application, settings.owner, settings, accounts, imExecutorService,
            RxSettings(settings), chatRooms, groupChat, application).also {
            // The sync module is attached before any reader receives imData. Because it registers
            // after imExecutorService, it is disposed before the executor stops.
            it.attachSyncModule(registerForShutdown(ImSyncModule(settings, accounts)) { m -> m.dispose() })
        }
    }

    /** The chat rooms and their messages, of the current owner. */
    val CHAT_REPO: ChatRepoImpl get() = imData.chatRepo

    val chatRoomApi: ChatRoomApiImpl by lazy {
        // CHAT_REPO reads imData, so this builds imData and the executor before ChatRoomApiImpl.
        registerForShutdown(ChatRoomApiImpl(accounts, CHAT_REPO, imExecutorService)) { it.destroy() }
    }

    val chatApi: ChatApi by lazy {
        // In argument order, reading this builds imData, chatRoomApi, chatRooms, groupChat,
        // isComposingSource, fileUpload and fileTransfer. fileUpload's send callback refers back
        // to chatApi but reads it only when FileUpload invokes the callback, so building them does
        // not loop.
        registerForShutdown(ChatApi(settings, accounts, imData, chatRoomApi, chatRooms, groupChat,
            imExecutorService, ::incomingSipMessageType, isComposingSource, fileUpload, fileTransfer)) { it.destroy() }
    }

    /**
     * Passed by reference to ChatApi and PushChatApi; each call delegates with the shared
     * messagingAndPresence and settings, so both classify messages by one rule.
     */
    private fun incomingSipMessageType(account: Account, messageType: String,
                                       headers: List<com.counterpath.sdk.pb.Account.SipHeader>) =
        resolveIncomingSipMessageType(messagingAndPresence, settings, account, messageType, headers)

    /** The chat messages that come as pushes ("tunnelMessage"). */
    val pushChatApi: PushChatApi by lazy {
        registerForShutdown(PushChatApi(PushMessageDispatcher.messages, accounts, imData,
            ::incomingSipMessageType)) { it.destroy() }
    }

    /** This device at the push server: its push token, registered for the accounts, and the push tests. */
    val pushServerClient: PushServerClient by lazy {
        PushServerClient(application, settings, accounts)
    }

    val draftInstantMessages: DraftInstantMessages by lazy {
        DraftInstantMessages()
    }

    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper by lazy {
        ImListAdapterMentionsHelper(xmppBuddies)
    }

    val fileTransfer: FileTransferApi by lazy {
        // Files are made through the shared IOFactory from Factories.
        registerForShutdown(FileTransferApi(application, settings, accounts,
            imExecutorService, imData, Factories.getIOFactory())) { it.destroy() }
    }

    /**
     * Uploads of files to conversations; an uploaded file's link is sent again through the chat
     * as the message's text. The notifications show the uploads under way.
     */
    val fileUpload: FileUpload by lazy {
        // ::getString lets FileUpload fetch texts from the application's resources. The send
        // callback picks the conversation side that matches the message kind, and sends nothing
        // when getOneOnOne or getChatRoom returns null. chatApi is read inside the callback, not
        // here, because chatApi's own initializer reads fileUpload.
        FileUpload(settings, RxSettingsOwner(settings),
            accounts, imExecutorService, ::getString, { conversation, message ->
                when (message) {
                    is ConversationMessage.OneOnOne -> conversation.getOneOnOne()
                        ?.let { chatApi.sendMessage(it, message.text, message.entity.externalId) }
                    is ConversationMessage.ChatRoom -> conversation.getChatRoom()
                        ?.let { chatApi.sendMessage(it, message.text, message.entity.externalId) }
                }
            }, { notificationsHandler.updateUploads(it) }, imData)
    }

    /** The typing notices of the remote sides. */
    val isComposingSource: IsComposingSource by lazy {
        IsComposingSource()
    }

    val ainaPttVoiceResponderAdapter: AinaPttVoiceResponderAdapter by lazy {
        // Each of the three responder objects gets systemServices; the trailing lambda sends the
        // device's emergency button to handleEmergencyButton.
        AinaPttVoiceResponderAdapter(settings, systemServices, AinaPttVoiceResponderBespokeLe(systemServices), AinaPttVoiceResponderSpp(systemServices),
            AinaPttVoiceResponderRxLe(systemServices), pushToTalk, pttConversations, pttDebug, permissionsObservable) { handleEmergencyButton() }
    }

    /**
     * The Aina device's emergency button, when provisioning enables it: a call to the emergency
     * number and the emergency page, each when provisioned.
     */
    private fun handleEmergencyButton() {
        // Settings are read at each press, so a provisioning change takes effect without
        // rebuilding the adapter.
        if (!settings.getBool(ESetting.EmergencyButtonEnabled)) return
        val number = settings.getStr(ESetting.EmergencyButtonNumber)
        // The cast to Account? selects the call overload that takes an Account. The number and the
        // URL are handled independently: with a number set and an empty URL, only the call is
        // placed.
        if (number.isNotEmpty()) phoneCtrl.call(number, null as Account?, "")
        val url = settings.getStr(ESetting.EmergencyButtonUrl)
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        if (url.isNotEmpty()) application.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The Aina push-to-talk device adapter, by the name the screens use. */
    val ainaAdapter: AinaPttVoiceResponderAdapter get() = ainaPttVoiceResponderAdapter

    val wizardManager: WizardManager by lazy { WizardManager(application, settings, permissionChecker, ainaPttVoiceResponderAdapter) }

    /**
     * Not cached: each call makes a new handler over imData, which builds imData on first use.
     */
    fun useCaseHandleErrorDeliveredByFcmForSipMessageSend() = UseCaseHandleErrorDeliveredByFcmForSipMessageSend(imData)

    fun getString(@StringRes id: Int): String = application.getString(id)

    /** Runs [destroyer] on [instance] at [shutdown]; returns [instance]. */
    @Synchronized
    fun <T> registerForShutdown(instance: T, destroyer: (T) -> Unit): T {
        // The closure captures instance, so the instance stays reachable from this list until
        // shutdown runs. Registering the same instance twice adds two steps.
        shutdownActions.add { destroyer(instance) }
        return instance
    }

    /** A new single-thread scheduled executor whose tasks' failures are logged. */
    fun singleThreadScheduledAndLoggedExecutorFactory(): ScheduledExecutorService =
        object : ScheduledThreadPoolExecutor(1) {
            // Runs on the worker thread after each task. Example: a task given to schedule() that
            // throws IllegalStateException arrives with t null and r as its future. That future is
            // done and not cancelled, so get throws ExecutionException, its cause is the
            // IllegalStateException, and that is logged.
            override fun afterExecute(r: Runnable?, t: Throwable?) {
                super.afterExecute(r, t)
                // A scheduled task keeps its failure in its future, so t is null for it.
                val failure = t ?: (r as? Future<*>)?.takeIf { it.isDone && !it.isCancelled }?.let {
                    try {
                        // get cannot block here because isDone was checked, and cancelled futures
                        // are excluded because get would throw CancellationException. A normal
                        // result gives null, so nothing is logged; a periodic task that ran
                        // normally is not done yet and is skipped.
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
        // Copies the steps in reverse and clears the list under the lock, then runs them outside
        // it, so a step that calls registerForShutdown adds to the fresh list, not the one being
        // iterated. Example: [notifier, contactsApi] runs contactsApi.destroy, then the notifier's
        // shutdown. A second call runs nothing unless members were built since.
        val actions = synchronized(this) { shutdownActions.reversed().also { shutdownActions.clear() } }
        for (action in actions) {
            try {
                action()
            } catch (e: Exception) {
                // A failing step is logged and the remaining steps still run; throwables that are
                // not Exceptions are not caught here.
                Log.e(TAG, "shutdown step failed", e)
            }
        }
    }
}

/*
 * Caches a user's BroadWorks service settings and enterprise directory, loads them through
 * BroadWorksConnectionManager and writes changes back to the server. Each emission of the
 * controller observable fetches the billing controller and starts observing account state. When
 * the chosen SIP account registers, its XSI credentials are copied in and a full reload starts. A
 * reload fetches the available-service list, then loads each supported service, pages through the
 * directory and, if enabled, merges the enterprise call log into the local database. Network work
 * runs on new plain threads, results land in the cached fields, and observers hear of them through
 * the fire methods.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Collections
import org.threeten.bp.OffsetDateTime

/**
 * Needs an emission from observableController before it is fully wired. Until then the billing
 * controller is unset, account-state changes are not observed, and no reload has been started.
 */
class BroadworksModule(
    private val settings: Settings,
    val context: Context,
    private val accounts: IAccounts,
    observableController: Observable<Any?>,
    private val mNetworkStateReceiver: NetworkStateReceiver,
    private val mToaster: Toaster
) : IObservable<IBroadworksObserver?>, IAccountsStateObserver {
    /**
     * The service caches below are null until loaded, after a failed load, and after destroyData.
     * Their public getters return clones, so callers can edit a copy without touching the cache.
     */
    private var mBroadWorksAnywhere: BroadWorksAnywhere? = null
    private var mCallForwardingAlways: CallForwardingAlways? = null
    private var mCallForwardingBusy: CallForwardingBusy? = null
    private var mCallForwardingNoAnswer: CallForwardingNoAnswer? = null
    private var mDoNotDisturb: DoNotDisturb? = null
    private var mRemoteOffice: RemoteOffice? = null
    private var mSimultaneousRingPersonal: SimultaneousRingPersonal? = null
    /**
     * Starts empty, so isServiceSupported answers false for every name until
     * reloadAllBroadWorksData has fetched the list.
     */
    private var mAvailableServices: List<Service> = ArrayList()

    private val TAG = "BroadworksModule"
    private val mObservers = SyncObservableDelegate<IBroadworksObserver?>()
    /**
     * Sorted directory cache. Every read and write of its contents synchronizes on the list
     * itself.
     */
    private val mDirectoryContactsData = ArrayList<BWContactDataObject>()
    /**
     * Non-null while a directory load thread runs. reloadContactData uses it to reject a second
     * concurrent load.
     */
    private var mRunningReloadContactDataThread: Thread? = null
    private var mControllersDisposable: Disposable? = null
    /**
     * Set on each controller emission. isBroadworksFullEnabled checks isInitialized before use, so
     * the property can be read before the first emission.
     */
    private lateinit var mBillingCtrl: IBillingCtrlActions

    init {
        // Runs on the main thread for every emission, not only the first. Each emission attaches
        // the state observer again and starts another reload. Subscription errors go to
        // CrashInDebug instead of crashing.
        mControllersDisposable = observableController.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any?> {
            mBillingCtrl = BriaGraph.billingCtrl
            mAccountsCtrl.attachStateObserver(this@BroadworksModule)
            // An account that registered before this module existed is taken as registering now.
            val account = runCatching { broadWorksAccount }.getOrNull()
            // runCatching is needed because broadWorksAccount throws when neither the configured
            // account nor a primary account exists. In that case account is null and a plain
            // reload is attempted.
            if (account?.state == ERegistrationState.Registered) onStateChanged(account, account.state) else reloadAllBroadWorksData()
        }, Consumer<Throwable?> { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    private val mAccountsCtrl: IAccounts
        get() = accounts

    val fullData: ArrayList<BWContactDataObject>
        get() = synchronized(mDirectoryContactsData) { ArrayList(mDirectoryContactsData) }

    fun getSettings(): Settings {
        return settings
    }

    val isBroadworksFullEnabled: Boolean
        get() {
            // Both the feature flag and the user-enabled flag must be on; otherwise every other
            // check is skipped.
            if (!settings.getBool(ESetting.FeatureBroadWorks) || !settings.getBool(ESetting.BroadWorksEnabled))
                return false
            // Only a license that is neither free nor trial, with auto-buy off, needs a purchase.
            // For example, a paid license before the first controller emission gives false because
            // the billing controller is not set yet. A free or trial license falls through to
            // true.
            if (LicenseUtil.getAppBaseLicenseType(context) != EBaseLicenseType.eFree &&
                LicenseUtil.getAppBaseLicenseType(context) != EBaseLicenseType.eTrial &&
                !settings.getBool(ESetting.FeatureAutoBuyBW))
                return ::mBillingCtrl.isInitialized && mBillingCtrl.isPurchased(EBillingItem.BroadWorksFeature)

            return true
        }

    fun isServiceSupported(serviceName: String): Boolean {
        // Linear scan with a case-insensitive match, so "do not disturb" matches a service named
        // "Do Not Disturb".
        for (service in mAvailableServices) {
            if (service.name.equals(serviceName, ignoreCase = true))
                return true
        }

        return false
    }

    fun reloadAllBroadWorksData() {
        // When disabled, nothing runs and the existing caches are left untouched.
        if (isBroadworksFullEnabled) {
            Thread(
                {
                    try {
                        mAvailableServices =
                            BroadWorksConnectionManager.loadAvailableServices(bWUserName, BWPassword, bWServer)
                    } catch (e: Exception) {
                        // A failed service-list fetch leaves the list empty.
                        // reloadBWServiceManagement then loads no services but still clears the
                        // caches and notifies observers.
                        Log.w(TAG, e.message)
                        (mAvailableServices as ArrayList<Service>).clear()
                    }
                    // The directory, enterprise call log and service reloads all run on this one
                    // background thread, after the service list is known, because service
                    // management depends on it. The service reload clears the cached directory,
                    // so it comes before the directory's.
                    reloadBWServiceManagement()

                    reloadContactData()

                    // This runs on the reload thread right after the directory thread is started,
                    // so the call-log merge and the directory load proceed in parallel.
                    if (settings.getBool(ESetting.BroadWorksEnterpriseCallLog))
                        reloadEnterpriseCallLog()
                }, "reloadAllBroadWorksData"
            ).start()
        }
    }

    /** Puts the user's BroadWorks call logs that the call log does not hold yet into it. */
    private fun reloadEnterpriseCallLog() {
        try {
            // Any failure here, including a missing account, ends up in the catch below and is
            // only logged.
            val logs = BroadWorksConnectionManager.loadCallLogs(bWUserName, BWPassword, bWServer)
            // The stored external ids are read once before the loop, so the filter compares only
            // against rows present before this run.
            val stored = BriaGraph.callLogDatabase.callLogDao().getAllBlocking(settings.owner).map { it.externalId }
            // toCallLogEntities builds the whole list before filtering. A time string that fails
            // to parse therefore aborts the merge before any row is written.
            toCallLogEntities(logs, broadWorksAccount).filter { it.externalId !in stored }.forEach { BriaGraph.callLogRepo.put(it) }
        } catch (e: Exception) {
            Log.w(TAG, "reloadEnterpriseCallLog: " + e.message)
        }
    }

    fun reloadContactData() {
        // A call made while a load is running is dropped, not queued, so it sees only the running
        // load's result.
        if (mRunningReloadContactDataThread != null) {
            Log.i(TAG, "reloadContactData: in progress, return")
            return
        }
        try {
            mRunningReloadContactDataThread = Thread(
                {
                    val result = ArrayList<BWContactDataObject>()
                    run {
                        // The page bound starts at 10 only so the first request is sent (1 <= 10).
                        // Each response then sets the next start index and the real record total.
                        var i = 1
                        var j = 10
                        while (i <= j) {
                            try {
                                Log.i(TAG, "reloadContactData: start load page i=$i")
                                val enterprise = BroadWorksConnectionManager.loadEnterprise(
                                    bWUserName,
                                    BWPassword,
                                    bWServer,
                                    i,
                                    100
                                )
                                Log.i(
                                    TAG,
                                    "reloadContactData: page i=" + enterprise.startIndex + ", n=" + enterprise.numberOfRecords + " of " + enterprise.totalAvailableRecords + " records was successfully loaded"
                                )
                                // Worked example for 250 records. Start 1 plus 100 gives 101, then
                                // 201, then 201 plus 50 gives 251, which exceeds 250 and ends the
                                // loop after three requests.
                                i = enterprise.startIndex + enterprise.numberOfRecords
                                j = enterprise.totalAvailableRecords

                                result.addAll(
                                    BroadWorksObjectConversion.toDataObjects(
                                        enterprise
                                    )
                                )
                            } catch (EX: Exception) {
                                Log.i(TAG, "fail connection to server=" + bWServer)
                                // A failed page stops paging, but the pages already collected are
                                // still sorted and swapped in below.
                                break
                            }
                        }
                    }

                    // The result is built in a local list and swapped in only at the end. Readers
                    // of fullData get a copy and never see a half-loaded page sequence or the clear
                    // and refill here.
                    Collections.sort(result)
                    synchronized(mDirectoryContactsData) {
                        mDirectoryContactsData.clear()
                        mDirectoryContactsData.addAll(result)
                    }
                    Log.i(TAG, "reloadContactData: complete, size is=" + mDirectoryContactsData.size)
                    // Observers are notified from this background thread.
                    fireOnBWContactListUpdated()
                    // Cleared only after the swap and the notification, so a reloadContactData
                    // call during the notification is still rejected.
                    mRunningReloadContactDataThread = null
                }, "ReloadContactDataThread"
            )
            mRunningReloadContactDataThread?.start()
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }
    }

    private fun reloadBWServiceManagement() {
        // Runs synchronously on the caller's thread, so the caches are empty before the loader
        // thread starts.
        destroyData()

        Thread(
            {
                try {
                    // Services load one after another in this fixed order. Each doLoad call
                    // catches its own failure, so one failing service does not stop the later
                    // ones.
                    if (isServiceSupported("BroadWorks Anywhere")) doLoadBroadWorksAnywhere()
                    if (isServiceSupported("Call Forwarding Always")) doLoadCallForwardingAlways()
                    if (isServiceSupported("Call Forwarding Busy")) doLoadCallForwardingBusy()
                    if (isServiceSupported("Call Forwarding No Answer")) doLoadCallForwardingNoAnswer()
                    if (isServiceSupported("Do Not Disturb")) doLoadDoNotDisturb()
                    if (isServiceSupported("Remote Office")) doLoadRemoteOffice()
                    if (isServiceSupported("Simultaneous Ring Personal")) doLoadSimultaneousRingPersonal()
                } catch (e: Exception) {
                    var errorMsg = e.localizedMessage

                    // When no data network is available, the raw exception text is replaced by the
                    // localized no-network message.
                    if (mNetworkStateReceiver.activeNetworkEvent.networkType == NetworkStateReceiver.ENetworkType.NONE)
                        errorMsg = context.getString(R.string.tNoDataNetworkAvailable)

                    showMessage(errorMsg)
                }

                // Both notifications fire whether loading succeeded or not, so observers always
                // learn that the reload ended.
                fireOnDataChanged()
                fireOnReloadDataFinished()
            }, "reloadBWServiceManagement"
        ).start()
    }

    private fun doLoadBroadWorksAnywhere() {
        try {
            mBroadWorksAnywhere =
                BroadWorksConnectionManager.loadBroadWorksAnywhere(bWUserName, BWPassword, bWServer)
        } catch (e: Exception) {
            mBroadWorksAnywhere = null
            // A failed load nulls the cache and shows the exception text. The thread that called
            // it carries on.
            with(e.localizedMessage)
            { showMessage(this) }
        }
    }

    private fun doLoadCallForwardingAlways() {
        try {
            mCallForwardingAlways =
                BroadWorksConnectionManager.loadCallForwardingAlways(bWUserName, BWPassword, bWServer)
        } catch (e: Exception) {
            mCallForwardingAlways = null
            with(e.localizedMessage)
            { showMessage(this) }
        }
    }

    private fun doLoadCallForwardingBusy() {
        try {
            mCallForwardingBusy =
                BroadWorksConnectionManager.loadCallForwardingBusy(bWUserName, BWPassword, bWServer)
        } catch (e: Exception) {
            mCallForwardingBusy = null
            with(e.localizedMessage)
            { showMessage(this) }
        }
    }

    private fun doLoadCallForwardingNoAnswer() {
        try {
            mCallForwardingNoAnswer =
                BroadWorksConnectionManager.loadCallForwardingNoAnswer(bWUserName, BWPassword, bWServer)
        } catch (e: Exception) {
            mCallForwardingNoAnswer = null
            with(e.localizedMessage)
            { showMessage(this) }
        }
    }

    private fun doLoadDoNotDisturb() {
        try {
            mDoNotDisturb = BroadWorksConnectionManager.loadDoNotDisturb(bWUserName, BWPassword, bWServer)
        } catch (e: Exception) {
            mDoNotDisturb = null
            with(e.localizedMessage) {
                showMessage(this)
            }
        }
    }

    private fun doLoadRemoteOffice() {
        try {
            mRemoteOffice = BroadWorksConnectionManager.loadRemoteOffice(bWUserName, BWPassword, bWServer)
        } catch (e: Exception) {
            mRemoteOffice = null
            with(e.localizedMessage)
            { showMessage(this) }
        }
    }

    private fun doLoadSimultaneousRingPersonal() {
        try {
            mSimultaneousRingPersonal =
                BroadWorksConnectionManager.loadSimultaneousRingPersonal(bWUserName, BWPassword, bWServer)
        } catch (e: Exception) {
            mSimultaneousRingPersonal = null
            with(e.localizedMessage)
            { showMessage(this) }
        }
    }

    val broadWorksAnywhere: BroadWorksAnywhere?
        get() {
            // Returns null when nothing is cached. Otherwise the clone shields the cache from
            // edits by the caller.
            return mBroadWorksAnywhere?.clone()
        }

    @Throws(Exception::class)
    fun setBroadWorksAnywhere(broadWorksAnywhere: BroadWorksAnywhere?) {
        // The server update and the cache change happen on a new thread, so this returns before
        // either is done.
        Thread(
            {
                try {
                    BroadWorksConnectionManager.setBroadWorksAnywhere(broadWorksAnywhere, bWUserName, BWPassword, bWServer)
                    // On success the given object itself becomes the cache and no observer is
                    // notified. Only a failure fires onDataChanged, so observers reread the
                    // unchanged cache.
                    mBroadWorksAnywhere = broadWorksAnywhere
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "SetBroadWorksAnywhereThread"
        ).start()
    }

    @Throws(Exception::class)
    fun loadBroadWorksAnywhere() {
        Thread(
            {
                // doLoadBroadWorksAnywhere handles its own errors, so the notification always
                // follows, even after a failed load.
                doLoadBroadWorksAnywhere()
                fireOnDataChanged()
            }, "LoadBroadWorksAnywhereThread"
        ).start()
    }

    @Throws(Exception::class)
    fun deleteBWBroadWorksAnywhereLocation(number: String) {
        Thread(
            {
                try {
                    BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(bWUserName, BWPassword, bWServer, number)
                    // On success the data is reloaded, which starts another thread and notifies
                    // after it. A failure notifies right away.
                    loadBroadWorksAnywhere()
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "DeleteBroadWorksAnywhereLocationThread"
        ).start()
    }

    @Throws(Exception::class)
    fun createBWBroadWorksAnywhereLocation(broadWorksAnywhereLocation: BroadWorksAnywhereLocation?) {
        Thread(
            {
                try {
                    BroadWorksConnectionManager.createBroadWorksAnywhereLocation(
                        broadWorksAnywhereLocation,
                        bWUserName,
                        BWPassword,
                        bWServer
                    )
                    // Same flow as deletion: a server success triggers a reload and its
                    // notification, and a failure only shows the message and notifies.
                    loadBroadWorksAnywhere()
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "CreateBroadWorksAnywhereLocationThread"
        ).start()
    }

    val callForwardingAlways: CallForwardingAlways?
        get() {
            // Clone of the cached always-forward setting, or null if none is loaded.
            return mCallForwardingAlways?.clone()
        }

    @Throws(Exception::class)
    fun setCallForwardingAlways(callForwardingAlways: CallForwardingAlways?) {
        Thread(
            {
                try {
                    BroadWorksConnectionManager.setCallForwardingAlways(
                        callForwardingAlways,
                        bWUserName,
                        BWPassword,
                        bWServer
                    )
                    // Success stores the caller's object without notifying observers, as in the
                    // other setters.
                    mCallForwardingAlways = callForwardingAlways
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "SetCallForwardingAlwaysThread"
        ).start()
    }

    val callForwardingBusy: CallForwardingBusy?
        get() {
            // Clone of the cached busy-forward setting, or null if none is loaded.
            return mCallForwardingBusy?.clone()
        }

    @Throws(Exception::class)
    fun setCallForwardingBusy(callForwardingBusy: CallForwardingBusy?) {
        Thread(
            {
                try {
                    BroadWorksConnectionManager.setCallForwardingBusy(callForwardingBusy, bWUserName, BWPassword, bWServer)
                    mCallForwardingBusy = callForwardingBusy
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "SetCallForwardingBusyThread"
        ).start()
    }

    fun getCallForwardingNoAnswer(): CallForwardingNoAnswer? {
        // Clone of the cached no-answer forward setting, or null if none is loaded.
        return mCallForwardingNoAnswer?.clone()
    }

    @Throws(Exception::class)
    fun setCallForwardingNoAnswer(callForwardingNoAnswer: CallForwardingNoAnswer?) {
        Thread(
            {
                try {
                    BroadWorksConnectionManager.setCallForwardingNoAnswer(
                        callForwardingNoAnswer,
                        bWUserName,
                        BWPassword,
                        bWServer
                    )
                    mCallForwardingNoAnswer = callForwardingNoAnswer
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "SetCallForwardingNoAnswerThread"
        ).start()
    }

    val doNotDisturb: DoNotDisturb?
        get() {
            // Clone of the cached Do Not Disturb setting, or null if none is loaded.
            return mDoNotDisturb?.clone()
        }

    @Throws(Exception::class)
    fun setDoNotDisturb(doNotDisturb: DoNotDisturb?) {
        Thread(
            {
                try {
                    BroadWorksConnectionManager.setDoNotDisturb(doNotDisturb, bWUserName, BWPassword, bWServer)
                    mDoNotDisturb = doNotDisturb
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "SetDoNotDisturbThread"
        ).start()
    }

    val remoteOffice: RemoteOffice?
        get() {
            // Clone of the cached Remote Office setting, or null if none is loaded.
            return mRemoteOffice?.clone()
        }

    @Throws(Exception::class)
    fun setRemoteOffice(remoteOffice: RemoteOffice?) {
        Thread(
            {
                try {
                    BroadWorksConnectionManager.setRemoteOffice(remoteOffice, bWUserName, BWPassword, bWServer)
                    mRemoteOffice = remoteOffice
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "SetRemoteOfficeThread"
        ).start()
    }

    val simultaneousRingPersonal: SimultaneousRingPersonal?
        get() {
            // Clone of the cached Simultaneous Ring Personal setting, or null if none is loaded.
            return mSimultaneousRingPersonal?.clone()
        }

    @Throws(Exception::class)
    fun setSimultaneousRingPersonal(simultaneousRingPersonal: SimultaneousRingPersonal?) {
        Thread(
            {
                try {
                    BroadWorksConnectionManager.setSimultaneousRingPersonal(
                        simultaneousRingPersonal,
                        bWUserName,
                        BWPassword,
                        bWServer
                    )
                    mSimultaneousRingPersonal = simultaneousRingPersonal
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }

                    fireOnDataChanged()
                }
            }, "SetSimultaneousRingPersonalThread"
        ).start()
    }

    @Throws(Exception::class)
    fun callEnterpriseNumber(phoneNumber: String) {
        Thread(
            {
                try {
                    // No observer is notified either way. A failure only shows the exception
                    // message.
                    BroadWorksConnectionManager.callEnterpriseNumber(phoneNumber, bWUserName, BWPassword, bWServer)
                } catch (e: Exception) {
                    with(e.localizedMessage)
                    { showMessage(this) }
                }
            }, "CallEnterpriseNumberThread"
        ).start()
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Acts only on a SIP account that reaches Registered while BroadWorks is fully enabled.
        // Other accounts, types and states are ignored.
        if (account.type === EAccountType.Sip && state == ERegistrationState.Registered && isBroadworksFullEnabled) {
            try {
                // With the feature flag off this is null. The !! then throws, and the catch below
                // logs it.
                val broadWorksAccount = this.broadWorksAccount!!
                // Only the account chosen for BroadWorks triggers the credential copy and the
                // reload.
                if (account.id == broadWorksAccount.id) {
                    val bwXsiUsername = settings.getStr(ESetting.BroadWorksXsiUsername)
                    val bwXsiPassword = settings.getStr(ESetting.BroadWorksXsiPassword)

                    // Fall back to the provisioning username and password when the XSI ones are empty.
                    var bwXsiUsername_fixed = bwXsiUsername
                    var bwXsiPassword_fixed = bwXsiPassword
                    if (TextUtils.isEmpty(bwXsiUsername_fixed))
                        bwXsiUsername_fixed = settings.getStr(ESetting.ProvisioningUsername)
                    if (TextUtils.isEmpty(bwXsiPassword_fixed))
                        bwXsiPassword_fixed = settings.getStr(ESetting.ProvisioningPassword)


                    // TextUtils.isEmpty treats null and empty alike. A null provisioning value
                    // still stops here, but an empty one is written to the account.
                    if (bwXsiUsername_fixed == null || bwXsiPassword_fixed == null) return

                    // The credentials go into the account's own settings, which bWUserName and
                    // BWPassword read later. That is why they are written before the reload
                    // starts.
                    val atr = broadWorksAccount.data.transaction
                    atr.set(EAccountSetting.BwUserName, bwXsiUsername_fixed)
                    atr.set(EAccountSetting.BwPassword, bwXsiPassword_fixed)
                    mAccountsCtrl.updateAccount(broadWorksAccount, atr)
                    reloadAllBroadWorksData()
                }
            } catch (e: Exception) {
                Log.i(TAG, e.message)
            }
        }
    }

    override fun onChannelStateChanged(
        account: Account,
        channel: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    ) {
    }

    /**
     * @return null if BroadWorks features are disabled
     */
    @get:Throws(Exception::class)
    val broadWorksAccount: Account?
        get() {
            // Only the feature flag is checked here, not BroadWorksEnabled, so an account can be
            // returned while BroadWorks is switched off.
            if (settings.getBool(ESetting.FeatureBroadWorks)) {
                var account = mAccountsCtrl.getAccountByNickname(settings.getStr(ESetting.BroadWorksAccountId))
                if (account == null) {
                    // When the nickname is missing or unknown, the primary account is used and its
                    // nickname is saved. Later lookups then find it directly.
                    account = mAccountsCtrl.primaryAccount
                    if (account != null)
                        settings.set(ESetting.BroadWorksAccountId, account.nickname)
                    else
                        throw Exception("No BroadWorks and no primary account defined.")
                }
                return account
            }
            return null
        }

    /**
     * Returns the first cached contact whose userID matches, ignoring case. Contacts without a
     * userID are skipped, and a null id matches nothing.
     */
    fun getBWContactByID(id: String?): BWContactDataObject? {
        Log.i(TAG, "getBWContactByID $id")
        synchronized(mDirectoryContactsData) {
        for (bwContactDataObject in mDirectoryContactsData) {
            if (bwContactDataObject.userID != null && bwContactDataObject.userID.equals(id, ignoreCase = true)) {
                return bwContactDataObject
            }
        }
        }
        return null
    }

    /**
     * Throws when broadWorksAccount is null or throws. The loaders catch this and show or log it.
     */
    @get:Throws(Exception::class)
    val bWUserName
        get() = broadWorksAccount!!.getStr(EAccountSetting.BwUserName)

    @get:Throws(Exception::class)
    val BWPassword
        get() = broadWorksAccount!!.getStr(EAccountSetting.BwPassword)

    /**
     * A global setting, unlike the account-level credentials above.
     */
    val bWServer
        get() = settings.getStr(ESetting.BroadWorksXsiServer)

    /**
     * The fire methods are called from the background threads above, so observers are invoked on
     * those threads.
     */
    private fun fireOnBWContactListUpdated() {
        notifyObserver(INotificationAction { it?.onBWContactListUpdated() })
    }

    private fun fireOnDataChanged() {
        notifyObserver(INotificationAction { it?.onDataChanged() })
    }

    private fun fireOnReloadDataFinished() {
        notifyObserver(INotificationAction { it?.onReloadDataFinished() })
    }

    private fun notifyObserver(notification: INotificationAction<IBroadworksObserver?>) {
        mObservers.notifyObservers(notification)
    }

    /**
     * Registration is delegated to mObservers.
     */
    override fun attachWeakObserver(observer: IBroadworksObserver?) {
        mObservers.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IBroadworksObserver?) {
        mObservers.detachObserver(observer)
    }

    /**
     * Builds 100 contacts, test0 through test99, with every field set to that name.
     */
    private fun getFakeList(): ArrayList<BWContactDataObject> {
        val fakeList: ArrayList<BWContactDataObject> = ArrayList()
        for (i in 0..99) {
            val name = "test$i"
            fakeList.add(
                BWContactDataObject(
                    name, name, name, name, name, name, name, name, name, name, name, name
                )
            )
        }
        return fakeList
    }

    /**
     * Does not touch mAvailableServices, so isServiceSupported keeps its last answers after a
     * clear.
     */
    fun destroyData() {
        synchronized(mDirectoryContactsData) { mDirectoryContactsData.clear() }
        mCallForwardingAlways = null
        mCallForwardingBusy = null
        mCallForwardingNoAnswer = null
        mDoNotDisturb = null
        mRemoteOffice = null
        mSimultaneousRingPersonal = null
        mBroadWorksAnywhere = null
    }

    /**
     * Logs as a warning, then hands the text to mToaster for a long toast.
     */
    private fun showMessage(msg: String) {
        Log.w(TAG, msg)
        mToaster.toastLongWhenInForeground(msg)
    }

    companion object {
        /**
         * The call log rows of the BroadWorks call logs, on the account: placed calls outgoing,
         * received ones incoming, missed ones missed; the BroadWorks call log id is
         * their external id.
         */
        @JvmStatic
        fun toCallLogEntities(logs: CallLogs, account: Account?): List<CallLogEntity> =
            listOf(CallType.OUTGOING to logs.placed, CallType.INCOMING to logs.received, CallType.MISSED to logs.missed)
                .flatMap { (type, entries) ->
                    entries.map {
                        // The time must parse as an OffsetDateTime, or the call throws. A null
                        // account gives account id -1 with an empty username and domain. Rows come
                        // out as placed, then received, then missed.
                        CallLogEntity(number = it.phoneNumber, remoteName = it.name, callType = type,
                            date = OffsetDateTime.parse(it.time).toInstant().toEpochMilli(), externalId = it.callLogId,
                            accountId = account?.id ?: -1,
                            accountUsername = account?.getStr(EAccountSetting.UserName) ?: "",
                            accountDomain = account?.getStr(EAccountSetting.Domain) ?: "")
                    }
                }
    }
}

/*
 * Wires settings changes and the first SIP stack manager to one single-thread scheduler. On it,
 * rebuild tears down the current Module and builds a new one whenever the API is known and syncing
 * is enabled. The module's state is forwarded into a BehaviorSubject that callers observe. add,
 * remove and markAsSeen are posted to the same thread and run against whichever module exists at
 * that moment, so they stay ordered with rebuilds. dispose detaches the observers and then, on
 * that thread, tears the module down and shuts the executor.
 */
package com.lanvino.common.controller.calllog.remote

import android.content.Context
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.counterpath.sdk.SipRemoteSyncApi
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Executors

/**
 * Keeps the call log in step with the call history on the remote sync (Stretto) server, while
 * the RemoteSync feature and the UseCallHistoryStrettoSync setting are on and the SIP stack is
 * up. add, remove and markAsSeen queue the change for the server; they do nothing when syncing
 * is off.
 */
class CallLogRemoteStorage(
    private val context: Context,
    private val settings: Settings,
    private val accounts: IAccounts,
    private val bacForObs: BackgroundOrForegroundObservable,
    private val baseDao: CallLogBaseDao,
    private val syncDao: SyncDao
) {
    private val TAG = "CallLogRemoteStorage"
    /**
     * One thread serialises rebuild, the module calls and the teardown in submission order; module
     * and moduleStateDisp are written only there.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val scheduler = Schedulers.from(executor)
    /**
     * Starts as Disconnected, so a subscriber gets a state at once, even before any module exists.
     */
    private val stateSub = BehaviorSubject.createDefault(ERemoteSyncState.Disconnected)
    private val disposable = CompositeDisposable()
    private var moduleStateDisp: Disposable? = null
    private var syncApi: SipRemoteSyncApi? = null
    /**
     * Volatile because isActive reads it from callers' threads while the storage thread writes it.
     */
    @Volatile
    private var module: Module? = null

    /**
     * The settings callback may arrive on any thread. Posting rebuild keeps it on the storage
     * thread, and a change to any watched setting recreates the module even when isEnabled is
     * unchanged.
     */
    private val settingsObserver = ISettingsObserver { scheduler.scheduleDirect { rebuild() } }

    init {
        settings.attachWeakObserver(
            settingsObserver, setOf(
                ESetting.FeatureRemoteSync, ESetting.UseCallHistoryStrettoSync,
                ESetting.CallHistoryStrettoSyncUrl, ESetting.CallHistoryStrettoSyncPassword
            )
        )
        // Only the first stack manager is taken, so syncApi is set once; rebuild then starts
        // syncing if the settings allow.
        disposable += SipStackManagerInstanceObservable.getObservable()
            .take(1)
            .observeOn(scheduler)
            .subscribe({ stackManager ->
                syncApi = SipRemoteSyncApi.get(stackManager.sipPhone)
                rebuild()
            }) { CrashInDebug.with(TAG, "Stack manager stream", it) }
    }

    fun getState(): Observable<ERemoteSyncState> = stateSub.hide()

    fun getCurrentState(): ERemoteSyncState = stateSub.value ?: ERemoteSyncState.Disconnected

    private val isEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureRemoteSync) && settings.getBool(ESetting.UseCallHistoryStrettoSync)

    /** Runs on the storage's thread. */
    private fun rebuild() {
        // The old module and its state subscription are disposed before a new one is built, so two
        // modules never run together.
        moduleStateDisp?.dispose()
        module?.dispose()
        module = null
        val api = syncApi
        if (api != null && isEnabled) {
            Log.d(TAG, "Call history sync on")
            try {
                val newModule = Module(api, accounts, bacForObs, settings, baseDao, baseDao, syncDao, context)
                moduleStateDisp = newModule.state.subscribe({ stateSub.onNext(it) }) {
                    CrashInDebug.with(TAG, "Module state stream", it)
                }
                // module is set only after the state subscription exists. After an exception it
                // stays null, so isActive is false.
                module = newModule
            } catch (e: Exception) {
                // For example no account to sync: the module's per-account streams cannot be built.
                CrashInDebug.with(TAG, "Call history sync not started", e)
                stateSub.onNext(ERemoteSyncState.Disconnected)
            }
        } else {
            stateSub.onNext(ERemoteSyncState.Disconnected)
        }
    }

    private fun onModule(action: (Module) -> Unit) {
        // With no module the call is dropped, not kept for a later module.
        scheduler.scheduleDirect {
            try {
                module?.let(action)
            } catch (e: Exception) {
                // The exception goes only to CrashInDebug, so it does not reach the scheduler's
                // thread.
                CrashInDebug.with(TAG, e)
            }
        }
    }

    fun add(callLogId: Long) = onModule { it.add(callLogId) }

    fun add(callLogIds: List<Long>) = onModule { it.add(callLogIds) }

    fun remove(callLogId: Long) = onModule { it.remove(callLogId) }

    fun remove(callLogIds: List<Long>) = onModule { it.remove(callLogIds) }

    fun markAsSeen(callLogId: Long) = onModule { it.markAsSeen(callLogId) }

    fun markAsSeen(callLogIds: List<Long>) = onModule { it.markAsSeen(callLogIds) }

    /** Whether a sync module runs, so deletions wait for the server. */
    fun isActive(): Boolean = module != null

    fun dispose() {
        settings.detachObserver(settingsObserver)
        disposable.clear()
        // The teardown is queued behind the pending work, so earlier add, remove and markAsSeen
        // calls still run. The executor shuts down inside this last task.
        scheduler.scheduleDirect {
            moduleStateDisp?.dispose()
            module?.dispose()
            module = null
            executor.shutdown()
        }
    }
}

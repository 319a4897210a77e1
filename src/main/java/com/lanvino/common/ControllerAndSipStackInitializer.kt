/*
 * Starts app-wide setup on two daemon background threads and tears it down again. The controller
 * thread runs the block from controllerInitAction. The SDK thread waits for the READ_PHONE_STATE
 * permission and creates the SipPhoneAndroid SDK. It then waits for the controllers, builds a
 * SipStackManager from BriaGraph components, publishes it, starts account registration and hands
 * it to the controllers. Progress goes out as step counts 0 through 6 on sdkInitStepsObservable.
 * destroy stops the stack manager before destroying the SDK, and initInParallel runs four two-step
 * chains at the same time.
 */
package com.lanvino.common

import android.Manifest
import android.app.Application
import androidx.core.os.UserManagerCompat
import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.NoncriticalComponentsInitializer
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.sdkwrapper.SipPhoneAndroidManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlin.concurrent.thread

object ControllerAndSipStackInitializer {

    private const val TAG = "ControllerAndSipStackInitializer"

    /**
     * The SDK thread assigns these three handles and destroy reads them; they stay null until that
     * thread reaches each assignment.
     */
    private var mSipStackManager: SipStackManager? = null
    private var mSipPhoneAndroid: SipPhoneAndroid? = null
    private var mLicenseChecker: ILicenseChecker? = null

    const val CONTROLLER_INIT_STEPS = 4

    /**
     * Equals the highest value the SDK thread emits on sdkInitStepsSubject, so a subscriber can
     * read progress as value divided by 6.
     */
    const val SDK_INIT_STEPS = 6

    private var initInParallelDisposable: Disposable? = null

    @JvmField
    var controllersCreated = false

    /**
     * Becomes true only right after step 6 is emitted, before noncritical components start; it is
     * never reset to false.
     */
    var sdkInit = false

    /**
     * Serialized so onNext calls from different threads are delivered one at a time; the
     * BehaviorSubject replays the latest step, starting at 0, to late subscribers.
     */
    private val controllerInitStepsSubject =
        BehaviorSubject.createDefault(0).toSerialized()

    val controllerInitStepsObservable: Observable<Int> = controllerInitStepsSubject


    private val sdkInitStepsSubject =
        BehaviorSubject.createDefault(0).toSerialized()

    val sdkInitStepsObservable: Observable<Int> = sdkInitStepsSubject

    /**
     * Returns at once; all work happens on the two daemon threads, so they do not keep the process
     * alive.
     */
    fun initialize(application: Application) {
        Log.i(TAG, "isUserUnlocked: ${UserManagerCompat.isUserUnlocked(application)}")

        // start controller initialization in the background
        thread(isDaemon = true, name = "Controller-init-thread",
            block = controllerInitAction())

        // start SDK initialization in the background
        thread(isDaemon = true, name = "SDK-init-thread") {
            Log.i(
                TAG,
                "initializeFramework: waiting on PHONE_STATE permission"
            )
            // Seeds the observable with the current permission state, so an already granted
            // permission lets the blocking wait below pass immediately.
            PhoneStatePermissionObservable.setNewValue(
                PermissionHandler.checkPermission(
                    application,
                    Manifest.permission.READ_PHONE_STATE
                )
            )

            // wait for user to accept READ_PHONE_STATE permission
            PhoneStatePermissionObservable.observable.filter(phoneStatePermissionGranted)
                .blockingFirst()
            Log.i(
                TAG,
                "initializeFramework: PHONE_STATE permission granted."
            )
            sdkInitStepsSubject.onNext(1)

            mSipPhoneAndroid = SipPhoneAndroidManager.create(application,
                Settings.get(application))
            // let SDK initialize / start threads before we reference it elsewhere
            // TODO find a more reliable way to detect when SDK is initialized
            Thread.sleep(1)
            Log.d(
                TAG,
                "initializeFramework: SDK available"
            )
            // Blocks this thread until ControllerObservable emits once, so the SipStackManager
            // below is only built after that first emission.
            ControllerObservable.getObservable().blockingFirst()
            sdkInitStepsSubject.onNext(2)

            mSipStackManager = SipStackManager(
                application,
                BriaGraph.videoController,
                BriaGraph.phoneCtrl,
                mSipPhoneAndroid!!,
                BriaGraph.settings,
                BriaGraph.accounts,
                BriaGraph.ownPresenceManager,
                BriaGraph.systemServices.audioManager,
                BriaGraph.mediaEncryption,
                BriaGraph.toaster,
                BriaGraph.device
            )
            Log.d(
                TAG,
                "initializeFramework: SipStackManager initialized"
            )
            sdkInitStepsSubject.onNext(3)

            // Publishes the new instance to observers before account registration starts.
            SipStackManagerInstanceObservable.notifyNewValue(
                mSipStackManager!!)

            sdkInitStepsSubject.onNext(4)

            mLicenseChecker = BriaGraph.licenseChecker
            // the Genband friends set up their SOPI client on the SIP accounts' Created event
            BriaGraph.genbandContactModule
            (Accounts.get(BriaGraph.application) as Accounts).initRegistration(
                mSipStackManager!!.sipPhone,
                mLicenseChecker!!,
                BriaGraph.backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background
            )
            BriaGraph.phoneCtrl.onReadyCtrl()
            BriaGraph.callHeads.start()

            // make sure the notifications handler gets created
            BriaGraph.notificationsHandler

            sdkInitStepsSubject.onNext(5)

            // All four controllers receive the same stack manager, and only after registration has
            // started and the phone controller was told it is ready.
            BriaGraph.licenseController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.collaborationController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.videoController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.phoneCtrl.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.callActivityStarter.ensureStarted()

            sdkInitStepsSubject.onNext(6)
            sdkInit = true

            // Runs last on this thread, after sdkInit has become true.
            NoncriticalComponentsInitializer.initialize(application, mSipPhoneAndroid!!)
        }
    }

    /**
     * Merges four chains, each observed on the computation scheduler so they can run concurrently.
     * Each runs its two steps in order on the value 1, and the fourth emits 0 at once. lastOrError
     * emits only after every chain completes, and an error from any step goes to CrashInDebug. The
     * disposable is kept so destroy can cancel unfinished work.
     */
    internal fun initInParallel() {
        val onNextArg = 1
        initInParallelDisposable = Observable.merge(
            Observable.just(onNextArg)
                .observeOn(Schedulers.computation())
                .map(initVideoControllerStep)
                .map(initCollaborationControllerStep)
            ,
            Observable.just(onNextArg).observeOn(Schedulers.computation())
                .map(initOwnPresenceManagerStep)
                .map(initMediaEncryptionStep),
            Observable.just(onNextArg).observeOn(Schedulers.computation())
                .map(initNotificationStatusStep)
                .map(initCallHeadsStep),
            Observable.just(onNextArg).observeOn(Schedulers.computation())
                .map { 0 })

            // wait until all sources have completed
            .lastOrError()

            .subscribe(
                { Log.d(TAG, "Init in parallel done.") },
                { t -> CrashInDebug.with(TAG, t) })
    }

    /**
     * Cancels parallel init first, then stops the stack manager before destroying the SDK it was
     * built on. Any exception is logged and not rethrown. The handles are not cleared afterwards,
     * so a second call stops and destroys the same objects again.
     */
    fun destroy() {
        try {
            initInParallelDisposable?.dispose()
            if (mSipStackManager != null) {
                Log.d(
                    TAG,
                    "die: Destroying SipStackManager"
                )
                mSipStackManager?.stop()
                Log.d(
                    TAG,
                    "die: Destroyed SipStackManager"
                )
            }

            if (mSipPhoneAndroid != null) {
                Log.d(
                    TAG,
                    "die: Destroying SDK"
                )
                SipPhoneAndroidManager.destroy(mSipPhoneAndroid!!)
                Log.d(
                    TAG,
                    "die: Destroyed SDK"
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Non fatal error during shutdown.", e)
        }
    }
}

package com.lanvino.common

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.subjects.Subject

/*
 * The steps of ControllerAndSipStackInitializer: the controller thread's action, the six steps it
 * runs in parallel, and the filter the SDK thread waits with.
 */

private const val TAG = "ControllerInitSteps"

/** Passes only a granted permission. */
internal val phoneStatePermissionGranted: Predicate<Boolean> = Predicate { granted -> granted }

/**
 * The controller thread: creates the controllers, publishing steps 1 to
 * CONTROLLER_INIT_STEPS, starts the components that are not needed at once in parallel, and then
 * announces the created controllers, which the SDK thread waits for.
 */
internal fun controllerInitAction(): () -> Unit = {
    Log.i(TAG, "Controller init [start]")
    BriaGraph.settings
    BriaGraph.accounts
    publishControllerInitStep(1)

    BriaGraph.licenseController
    BriaGraph.phoneCtrl
    publishControllerInitStep(2)

    ControllerAndSipStackInitializer.initInParallel()
    publishControllerInitStep(3)

    ControllerAndSipStackInitializer.controllersCreated = true
    ControllerObservable.notifyControllersCreated(BriaGraph)
    publishControllerInitStep(ControllerAndSipStackInitializer.CONTROLLER_INIT_STEPS)
    Log.i(TAG, "Controller init [end]")
}

/** The initializer's step observable is its (serialized) subject; the steps are published on it. */
@Suppress("UNCHECKED_CAST")
private fun publishControllerInitStep(step: Int) {
    (ControllerAndSipStackInitializer.controllerInitStepsObservable as Subject<Int>).onNext(step)
}

internal val initVideoControllerStep = Function<Int, Int> { BriaGraph.videoController; it }

internal val initCollaborationControllerStep = Function<Int, Int> { BriaGraph.collaborationController; it }

internal val initOwnPresenceManagerStep = Function<Int, Int> { BriaGraph.ownPresenceManager; it }

internal val initMediaEncryptionStep = Function<Int, Int> { BriaGraph.mediaEncryption; it }

internal val initNotificationStatusStep = Function<Int, Int> { BriaGraph.notificationStatus; it }

internal val initCallHeadsStep = Function<Int, Int> { BriaGraph.callHeads; it }

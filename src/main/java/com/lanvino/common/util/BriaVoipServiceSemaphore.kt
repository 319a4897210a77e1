package com.lanvino.common.util

import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the application's service exists: the service publishes true when it is created and
 * false when it is destroyed.
 */
object BriaVoipServiceSemaphore {
    val serviceExists: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
}

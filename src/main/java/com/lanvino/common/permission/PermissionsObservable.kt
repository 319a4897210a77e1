package com.lanvino.common.permission

import android.Manifest
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Runtime permissions as observables: each emits whether its permission is granted, first at
 * subscription and then whenever that changes (the grant is looked at once a second).
 */
class PermissionsObservable(private val permissionChecker: PermissionChecker) {

    val accessFineLocation: Observable<Boolean> = grantedObservable(Manifest.permission.ACCESS_FINE_LOCATION)

    val readContacts: Flowable<Boolean> = grantedObservable(Manifest.permission.READ_CONTACTS).toFlowable(BackpressureStrategy.LATEST)

    private fun grantedObservable(permission: String): Observable<Boolean> =
        Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.computation())
            .map { permissionChecker.isPermissionGranted(permission) }
            .distinctUntilChanged()
            .replay(1)
            .refCount()
}

package com.lanvino.common.controller;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Emits once the controllers have been created (see ControllerAndSipStackInitializer), and replays
 * that to late subscribers; the emitted value is the graph that holds the controllers.
 */
public final class ControllerObservable {

	private static final Subject<Object> sSubject = BehaviorSubject.create().toSerialized();

	private ControllerObservable() {
	}

	public static Observable<Object> getObservable() {
		return sSubject;
	}

	public static void notifyControllersCreated(Object controllers) {
		sSubject.onNext(controllers);
	}
}

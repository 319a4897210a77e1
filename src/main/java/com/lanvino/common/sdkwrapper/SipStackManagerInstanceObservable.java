/*
 * Keeps the latest SipStackManager in a process-wide BehaviorSubject. notifyNewValue pushes each
 * new instance, and every subscriber to getObservable first receives the most recent one, then any
 * later ones.
 */
package com.lanvino.common.sdkwrapper;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * The SipStackManager once it is constructed: getObservable() replays it to late subscribers.
 */
public final class SipStackManagerInstanceObservable {

	/**
	 * Serialized so notifyNewValue may be called from different threads.
	 */
	private static final Subject<SipStackManager> sSubject = BehaviorSubject.<SipStackManager>create().toSerialized();

	private SipStackManagerInstanceObservable() {
	}

	public static Observable<SipStackManager> getObservable() {
		return sSubject;
	}

	public static void notifyNewValue(SipStackManager sipStackManager) {
		sSubject.onNext(sipStackManager);
	}
}

/*
 * Fans provisioning callbacks out to registered observers, itself acting as one observer.
 * Observers are held only through weak references, so registration does not keep them alive. Every
 * method is synchronized on this object, so attach, detach and dispatch never interleave, and each
 * notify pass also drops entries whose referent has been collected.
 */
package com.lanvino.common.controller.provisioning.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProvisioningObservers implements IProvisioningObserver {
	private static final String				TAG			= ProvisioningObservers.class
																.getSimpleName();

	private final List<WeakReference<IProvisioningObserver>>	mObservers	= new ArrayList<>();

	public synchronized void attachObserver(IProvisioningObserver observer) {
		// Registering the same observer twice is not detected and gives duplicate callbacks.
		mObservers.add(new WeakReference<IProvisioningObserver>(observer));
	}

	public synchronized void detachObserver(IProvisioningObserver observer) {
		for (int i = 0; i < mObservers.size(); i++) {
			IProvisioningObserver obs = mObservers.get(i).get();
			// Cleared references are pruned here as well, so one detach call removes every copy of
			// the observer.
			if (obs == null || obs == observer) {
				mObservers.remove(i);
				// Removing shifts later entries left; stepping back keeps the next entry from
				// being skipped.
				i--;
			}
		}
	}

	@Override
	public synchronized void onProvisioningStateChanged() {
		for (int i = 0; i < mObservers.size(); i++) {
			IProvisioningObserver observer = mObservers.get(i).get();
			if (observer == null) {
				mObservers.remove(i);
				i--;
			} else {
				// The callback runs while this object's lock is held, so an observer that attaches
				// or detaches from another thread during it must wait.
				observer.onProvisioningStateChanged();
			}
		}
	}

	@Override
	public synchronized void onProvisioningError(ProvisioningError error) {
		for (int i = 0; i < mObservers.size(); i++) {
			IProvisioningObserver observer = mObservers.get(i).get();
			if (observer == null) {
				mObservers.remove(i);
				i--;
			} else {
				observer.onProvisioningError(error);
			}
		}
	}
}

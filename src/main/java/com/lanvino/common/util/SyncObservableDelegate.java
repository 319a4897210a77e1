package com.lanvino.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds observers weakly and notifies them synchronously, on the calling thread, in the order
 * they were attached. Attaching, detaching and notifying may happen on any thread.
 */
public class SyncObservableDelegate<T> implements IObservable<T> {

	private final List<WeakReference<T>> mObservers = new ArrayList<>();

	@Override
	public synchronized void attachWeakObserver(T observer) {
		if (observer == null || find(observer) >= 0) return;
		mObservers.add(new WeakReference<>(observer));
	}

	@Override
	public synchronized void detachObserver(T observer) {
		int index = find(observer);
		if (index >= 0) mObservers.remove(index);
	}

	/** Delivers the notification to every observer still alive. */
	public void notifyObservers(INotificationAction<T> action) {
		List<T> observers = new ArrayList<>();
		synchronized (this) {
			Iterator<WeakReference<T>> i = mObservers.iterator();
			while (i.hasNext()) {
				T observer = i.next().get();
				if (observer == null) i.remove();
				else observers.add(observer);
			}
		}
		for (T observer : observers) {
			action.execute(observer);
		}
	}

	private int find(T observer) {
		for (int i = 0; i < mObservers.size(); i++) {
			if (mObservers.get(i).get() == observer) return i;
		}
		return -1;
	}
}

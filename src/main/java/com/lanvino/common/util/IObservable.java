package com.lanvino.common.util;

/**
 * Something that observers can be attached to. Observers are held weakly: the caller keeps its
 * own reference for as long as it wants notifications.
 */
public interface IObservable<T> {

	void attachWeakObserver(T observer);

	void detachObserver(T observer);
}

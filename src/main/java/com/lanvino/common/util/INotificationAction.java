package com.lanvino.common.util;

/**
 * One notification, delivered to each observer in turn.
 */
public interface INotificationAction<T> {

	void execute(T observer);
}

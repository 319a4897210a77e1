package com.lanvino.common.uiframework.presenters;

/**
 * Marks the enums whose entries presenters fire as events.
 */
public interface IPresenterEventTypeEnum {
}

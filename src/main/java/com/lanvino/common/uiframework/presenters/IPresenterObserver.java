package com.lanvino.common.uiframework.presenters;

/**
 * Receives the events that a presenter fires.
 */
public interface IPresenterObserver {
    void onPresenterEvent2(PresenterEvent event);
}

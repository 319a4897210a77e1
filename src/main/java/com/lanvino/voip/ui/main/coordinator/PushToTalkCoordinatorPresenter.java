package com.lanvino.voip.ui.main.coordinator;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Presenter of the push-to-talk-only coordinator.
 */
public class PushToTalkCoordinatorPresenter extends AbstractPresenter {
}

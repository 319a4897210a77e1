package com.lanvino.voip.ui.main.coordinator;

/**
 * Presenter of the phone (portrait) main coordinator.
 */
public class PhoneCoordinatorPresenter extends AbstractMainCoordinatorPresenter {
}

package com.lanvino.common.controller.coordinatedevents;

/**
 * Events that controllers send to the screen that is listening (see CoordinatedEventAggregator).
 */
public enum CoordinatedEventType {
    /** The subscription (billing) state changed. */
    COORDINATED_SUBSCRIPTION_STATE_CHANGED,
    /** The Genband server asks to show a dialog. */
    GENBAND_REQUEST_DIALOG,
    /** The Genband server asks for the mobile number. */
    GENBAND_REQUEST_MOBILE_DN
}

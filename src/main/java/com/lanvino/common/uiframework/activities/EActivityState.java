package com.lanvino.common.uiframework.activities;

/**
 * Lifecycle state of an AbstractActivity, as its ScreenManager tracks it.
 */
public enum EActivityState {
    NONE,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}

package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;

/**
 * Hears the coordinated events, on the main thread.
 */
public interface CoordinatedEventListener {
    void onCoordinatedEvent(CoordinatedEventType type, Bundle data);
}

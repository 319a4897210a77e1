package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries events from the controllers (the publish side) to the one screen that listens for them
 * (the listener side), on the main thread. Events sent while nobody listens are kept and given to
 * the next listener.
 */
public class CoordinatedEventAggregator {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Pair<CoordinatedEventType, Bundle>> mPending = new ArrayList<>();
    private CoordinatedEventListener mListener;

    //region publish side

    public void sendCoordinatedEvent(CoordinatedEventType type, Bundle data) {
        mMainHandler.post(() -> {
            if (mListener != null) {
                mListener.onCoordinatedEvent(type, data);
            } else {
                mPending.add(new Pair<>(type, data));
            }
        });
    }

    //endregion

    //region listener side

    /**
     * Makes this the listener, in place of any other, and gives it the events that waited.
     */
    public void setCoordinatedEventListener(CoordinatedEventListener listener) {
        mMainHandler.post(() -> {
            mListener = listener;
            List<Pair<CoordinatedEventType, Bundle>> pending = new ArrayList<>(mPending);
            mPending.clear();
            for (Pair<CoordinatedEventType, Bundle> event : pending) {
                listener.onCoordinatedEvent(event.first, event.second);
            }
        });
    }

    /**
     * Removes the listener if it is the current one.
     */
    public void removeCoordinatedEventListener(CoordinatedEventListener listener) {
        mMainHandler.post(() -> {
            if (mListener == listener) {
                mListener = null;
            }
        });
    }

    //endregion
}

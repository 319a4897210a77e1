/*
 * Gives the picture-in-picture coordinator the avatar of the active call, built by the base
 * presenter's getCallAvatar.
 */
package com.lanvino.voip.ui.call.presenters;

import android.content.Context;

import com.lanvino.voip.ui.call.screens.CallScreenAvatar;

/**
 * Presenter of the picture-in-picture call coordinator.
 */
public class CallPipCoordinatorPresenter extends AbstractCallPresenter {

    public CallScreenAvatar getLatestCallAvatar(Context context) {
        return getCallAvatar(context, getActiveCall());
    }
}

package com.lanvino.voip.ui.call.presenters;

import android.content.Context;

import com.lanvino.voip.ui.call.helpers.EMinibarIcon;
import com.lanvino.voip.ui.call.screens.CallScreenAvatar;

/**
 * Presenter of the tablet call coordinator: remembers which minibar panel (IM or participants) the
 * drawer shows.
 */
public class CallTabletCoordinatorPresenter extends AbstractCallPresenter {

    private EMinibarIcon mActiveIcon;

    public EMinibarIcon getActiveIcon() {
        return mActiveIcon;
    }

    public void setActiveIcon(EMinibarIcon icon) {
        mActiveIcon = icon;
    }

    public CallScreenAvatar getLatestCallAvatar(Context context) {
        return getCallAvatar(context, getActiveCall());
    }
}

package com.lanvino.voip.ui.call.presenters;

import android.content.Context;

import io.reactivex.Observable;

import com.lanvino.common.modules.BriaGraph;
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

    /**
     * Whether the back arrow shows its indicator: some conversation has unread messages.
     */
    public Observable<Boolean> getBackIndicatorVisible() {
        return BriaGraph.INSTANCE.getImData().getNumberOfUnreadThreadsFlowable()
                .map(count -> count > 0)
                .toObservable();
    }

    public CallScreenAvatar getLatestCallAvatar(Context context) {
        return getCallAvatar(context, getActiveCall());
    }
}

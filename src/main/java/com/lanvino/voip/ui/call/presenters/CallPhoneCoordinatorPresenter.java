package com.lanvino.voip.ui.call.presenters;

import android.content.Context;

import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.screens.CallScreenAvatar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Presenter of the phone call coordinator: which pages its pager shows (the call page, and the
 * video page, with the conference toolbar, while video is active or a conference call runs) and
 * the page last shown.
 */
public class CallPhoneCoordinatorPresenter extends AbstractCallPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        PAGE_INFO_UPDATED
    }

    public static final class PageInfo {
        private final List<IScreenEnum> mAvailablePages;
        private final int mCurrentPage;

        PageInfo(List<IScreenEnum> availablePages, int currentPage) {
            mAvailablePages = availablePages;
            mCurrentPage = currentPage;
        }

        public List<IScreenEnum> getAvailablePages() {
            return mAvailablePages;
        }

        public int getCurrentPage() {
            return mCurrentPage;
        }
    }

    /** The page last settled on: 0 for the call page, 1 for the video page. */
    private int mCurrentPage;

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    public PageInfo getPageInfo() {
        List<IScreenEnum> pages = isVideoActive() || isCollabCall()
                ? Arrays.<IScreenEnum>asList(ECallScreenList.CALL, ECallScreenList.VIDEO)
                : Collections.<IScreenEnum>singletonList(ECallScreenList.CALL);
        return new PageInfo(pages, mCurrentPage);
    }

    /**
     * Flips the screenshare zoom.
     */
    public void setScreenshareZoomActive() {
        setScreenshareZoomActive(!getScreenshareZoomActive());
    }

    /**
     * Recomputes the properties of one view; the coordinator screen calls it for views it changes
     * itself.
     */
    @Override
    public void updateViewProperties(int viewId) {
        super.updateViewProperties(viewId);
    }

    public CallScreenAvatar getLatestCallAvatar(Context context) {
        return getCallAvatar(context, getActiveCall());
    }

    @Override
    public void onCallUpdated(CallInfo call) {
        super.onCallUpdated(call);
        firePresenterEvent(Events.PAGE_INFO_UPDATED);
    }
}

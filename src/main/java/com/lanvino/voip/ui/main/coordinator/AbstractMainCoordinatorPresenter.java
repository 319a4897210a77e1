package com.lanvino.voip.ui.main.coordinator;

import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.contacts.buddy.BuddyRequest;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.VerificationUtils;

import io.reactivex.Observable;

import java.util.EnumSet;
import java.util.Set;

/**
 * Presenter of the main coordinators: which tabs are shown, the tab badges, the first screen after
 * the licence and crash checks, the calls and collaboration links that intents ask for, and the
 * PIN of a conference being joined.
 */
public abstract class AbstractMainCoordinatorPresenter extends AbstractPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        /** Chat was turned on or off; the tabs are rebuilt. */
        CHAT_VISIBILITY_CHANGED,
        PRESENCE_UPDATED,
        ACCOUNT_INFO_UPDATED,
        MUTE_BUTTON_UPDATED,
        OUTPUT_BUTTON_UPDATED,
        ACTIVE_CALL_CHANGED,
        /** The conference being joined asks for its PIN. */
        PIN_REQUIRED,
        /** A conference could not be joined; the data is the text saying why. */
        COLLAB_ERROR,
        /** The count behind a tab's badge changed; the data is the badge's {@link BadgeId}. */
        BADGE_CHANGED
    }

    private static final String TAG = "AbstractMainCoordinatorPresenter";
    private static final Set<ESetting> CHAT_SETTINGS = EnumSet.of(ESetting.ImPresence, ESetting.Sms);

    private boolean mChatAllowed;

    private final ISettingsObserver mChatSettingsObserver = new ISettingsObserver() {
        @Override
        public void onSettingsChanged(Set<ESetting> settingsChanged) {
            post(() -> {
                boolean chatAllowed = isChatAllowed();
                if (chatAllowed != mChatAllowed) {
                    mChatAllowed = chatAllowed;
                    firePresenterEvent(Events.CHAT_VISIBILITY_CHANGED);
                }
            });
        }
    };

    private final ICollaborationObserver mCollabObserver = new CollabObserverAdapter() {
        @Override
        public void onPinRequired() {
            firePresenterEvent(Events.PIN_REQUIRED);
        }

        @Override
        public void onCollabError(int reason) {
            firePresenterEvent(Events.COLLAB_ERROR, getString(reason));
        }
    };

    private final IBuddyRequestNumberObserver mBuddyRequestsObserver =
            (newRequestCount, allRequestsCount) -> firePresenterEvent(Events.BADGE_CHANGED, BadgeId.CONTACTS);

    /**
     * What an intent asks to call.
     */
    public static class IntentCallInfo {
        public final Optional<CallIntentParseResult> parseResult;
        public final boolean clearMissedCallNotification;

        public IntentCallInfo(Optional<CallIntentParseResult> parseResult, boolean clearMissedCallNotification) {
            this.parseResult = parseResult;
            this.clearMissedCallNotification = clearMissedCallNotification;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mChatAllowed = isChatAllowed();
        BriaGraph.INSTANCE.getSettings().attachWeakObserver(mChatSettingsObserver, CHAT_SETTINGS);
        BriaGraph.INSTANCE.getCollaborationController().getObservable().attachWeakObserver(mCollabObserver);
        BriaGraph.INSTANCE.getBuddyRequests().getBuddyRequestNumberObservable().attachWeakObserver(mBuddyRequestsObserver);
    }

    @Override
    public void onDestroy() {
        BriaGraph.INSTANCE.getSettings().detachObserver(mChatSettingsObserver);
        BriaGraph.INSTANCE.getCollaborationController().getObservable().detachObserver(mCollabObserver);
        BriaGraph.INSTANCE.getBuddyRequests().getBuddyRequestNumberObservable().detachObserver(mBuddyRequestsObserver);
        super.onDestroy();
    }

    /**
     * Chat (the chat tab) is shown when IM and presence or SMS is turned on.
     */
    public boolean isChatAllowed() {
        return BriaGraph.INSTANCE.getSettings().getBool(ESetting.ImPresence)
                || BriaGraph.INSTANCE.getSettings().getBool(ESetting.Sms);
    }

    /**
     * Runs the billing, licence and crash checks and picks the first screen out of the candidates
     * (the dialer, the account list, the send log dialog, the premium features): pending billing
     * notifications are shown, and an expired trial opens the premium features.
     */
    public IScreenEnum verifyComponents(AppCompatActivity activity, IScreenEnum[] screens) {
        VerificationUtils.checkBilling(activity);
        if (VerificationUtils.isLicenseExpired(activity)) {
            return screens[3];
        }
        return VerificationUtils.checkCrashes(activity, screens);
    }

    /*
     * The tab badges. The dialer tab shows the count of new voicemail messages, the contacts tab
     * the count of new buddy requests, the history tab the count of the missed calls not yet seen
     * and the chat tab the count of unread conversations; the settings tab shows none.
     */

    public BadgeInfo getTabBadgeInfo(EScreenSet screenSet) {
        if (screenSet == EScreenSet.CONTACTS) {
            return countBadge(BriaGraph.INSTANCE.getBuddyRequests().getBuddyRequestsList().stream().filter(BuddyRequest::isNew).count()).asNullable();
        }
        return null;
    }

    public Observable<Optional<BadgeInfo>> getBadgeForDialerObservableWithInitialValue() {
        return BriaGraph.INSTANCE.getMwi().getTotalCountOfNewMessagesObservableWithInitialValue().map(count -> countBadge(count.getCount()));
    }

    public Observable<Optional<BadgeInfo>> getBadgeForChatObservableWithInitialValue() {
        return BriaGraph.INSTANCE.getImData().getNumberOfUnreadThreadsFlowable().toObservable()
                .map(AbstractMainCoordinatorPresenter::countBadge)
                .startWith(Optional.<BadgeInfo>missing());
    }

    public Observable<Optional<BadgeInfo>> getBadgeForHistoryTabObservableWithInitialValue() {
        return BriaGraph.INSTANCE.getCallLogRepo().getAll().toObservable()
                .map(calls -> {
                    int missed = 0;
                    for (CallLogEntity call : calls) {
                        if (call.getCallType() == CallType.MISSED && call.getUnread()) missed++;
                    }
                    return countBadge(missed);
                })
                .startWith(Optional.<BadgeInfo>missing());
    }

    private static Optional<BadgeInfo> countBadge(long count) {
        return count > 0 ? Optional.strict(new BadgeInfo(String.valueOf(count), null)) : Optional.<BadgeInfo>missing();
    }

    /**
     * Marks the missed calls in the call log as seen.
     */
    public void markMissedCallsSeen() {
        BriaGraph.INSTANCE.getCallLogRepo().markAllRead()
                .subscribe(() -> { }, e -> CrashInDebug.with(TAG, e));
    }

    /**
     * Joins the collaboration conference of a join link.
     */
    public void handleVccsIntent(Uri data) {
        BriaGraph.INSTANCE.getCollaborationController().tryToJoinCollabConference(data);
    }

    /**
     * Calls the number an intent asked for; an intent from the missed-call notification also marks
     * the missed calls as seen.
     */
    public void attemptIntentCall(IntentCallInfo info) {
        if (info.clearMissedCallNotification) {
            markMissedCallsSeen();
        }
        if (!info.parseResult.getHasValue()) {
            Log.w(TAG, "Call intent could not be parsed.");
            return;
        }
        BriaGraph.INSTANCE.getPhoneCtrl().call(info.parseResult.getValue().getNumber(), null, "");
    }
}

/*
 * Base screen of the main coordinators. onStart subscribes it to its presenter and may open the
 * app rater, and onPresenterEvent turns presenter events into UI: a chat visibility change and
 * badge changes go to hooks that subclasses implement, a PIN request opens the PIN entry screen in
 * conference-join mode, and a collaboration error shows a long toast. It also builds the tab
 * descriptors, the intent handler and the dialogs for PIN entry and for sending the log after a
 * crash.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.app.Dialog;
import android.os.Bundle;

import com.lanvino.common.authentication.ThirdPartyLauncherSupport;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.vccs.PinEntryScreen;
import com.lanvino.voip.ui.main.MainCoordinatorIntentHandler;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the main coordinators (phone and tablet): the tab root screens, badges, chat visibility,
 * the intents delivered to the main activity and the PIN entry of a conference being joined.
 */
public abstract class AbstractMainCoordinatorScreen<Presenter extends AbstractMainCoordinatorPresenter>
        extends AbstractScreen<Presenter> implements ICoordinator {

    /**
     * The root screen of each tab, in tab order.
     */
    public static final List<IScreenEnum> ROOT_SCREENS = Collections.unmodifiableList(Arrays.<IScreenEnum>asList(
            EMainScreenList.DIALER,
            EMainScreenList.CONTACT_ROOT_SCREEN,
            EMainScreenList.CALL_LOG_LIST,
            EMainScreenList.CONVERSATION_LIST,
            EMainScreenList.SETTINGS));

    /**
     * The same five root screens as a set, for membership checks.
     */
    public static final Set<IScreenEnum> ROOT_SCREENS_SET = Collections.unmodifiableSet(new HashSet<>(ROOT_SCREENS));

    /** The dialog that offers to send the log after the previous session crashed. */
    private static final int DIALOG_SEND_LOG_AFTER_CRASH = 13631494;

    /**
     * Subclasses supply the layout holding the tabs.
     */
    public abstract TabsLayout getTabsLayout();

    /**
     * Called for BADGE_CHANGED with the BadgeId that the event carries.
     */
    protected abstract void updateBadge(BadgeId id);

    /**
     * Called only when the chat setting's effective value flips, since the presenter compares it
     * with the last value before firing.
     */
    protected abstract void onChatVisibilityChanged();

    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);
        // Presenter events reach this screen only after this subscription.
        getPresenter().subscribe(this);
        // The driver is given the current time and decides whether this start should open the app
        // rater.
        if (BriaGraph.INSTANCE.getGoodReviewDriver().onMainScreenStarted(System.currentTimeMillis())) {
            showScreenForResult(EMainScreenList.APPLICATION_RATER);
        }
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        super.onPresenterEvent(event);
        if (event.getType() == AbstractMainCoordinatorPresenter.Events.CHAT_VISIBILITY_CHANGED) {
            onChatVisibilityChanged();
        } else if (event.getType() == AbstractMainCoordinatorPresenter.Events.PIN_REQUIRED) {
            Bundle pinBundle = new Bundle();
            // The mode tells the PIN entry screen the PIN is for joining a conference.
            pinBundle.putInt(PinEntryScreen.PIN_ENTRY_MODE, PinEntryScreen.JOIN_CONFERENCE_PIN_ENTRY_MODE);
            showScreenForResult(EMainScreenList.PIN_ENTRY, pinBundle);
        } else if (event.getType() == AbstractMainCoordinatorPresenter.Events.COLLAB_ERROR) {
            // The presenter puts the error text, already resolved from its string resource, in the
            // event data.
            toastLong((String) event.getData());
        } else if (event.getType() == AbstractMainCoordinatorPresenter.Events.BADGE_CHANGED) {
            updateBadge((BadgeId) event.getData());
        }
    }

    @Override
    protected ScreenHolderDialog createDialogForResult(IScreenEnum screen, Bundle bundle) {
        if (screen == EMainScreenList.PIN_ENTRY) {
            // PIN entry gets its own dialog built with the given bundle and style -1; every other
            // screen uses the default dialog.
            return ScreenHolderDialog.builder(getActivity()).screen(screen).style(-1).bundle(bundle).build();
        }
        return super.createDialogForResult(screen, bundle);
    }

    /**
     * Called when the page at position is shown: showing the history tab marks the missed calls as
     * seen.
     */
    protected void updateMissedCalls(int position, int historyTabIndex) {
        // Position and history index both come from the caller; only when the history page is
        // shown are the missed calls marked seen.
        if (position == historyTabIndex) {
            getPresenter().markMissedCallsSeen();
        }
    }

    @Override
    public boolean onBackPressed(boolean willGoToParent) {
        // Back is handled entirely by the flow, whatever willGoToParent says; the result is
        // whether the flow went back.
        return flow().goBack();
    }

    @Override
    public AbstractIntentHandler getIntentHandler() {
        // A new handler is built on each call; the third-party launcher support is built only when
        // its supplier is asked.
        return new MainCoordinatorIntentHandler(getActivity(), getScreenManager(), this,
                () -> new ThirdPartyLauncherSupport(getActivity()), getPresenter());
    }

    @Override
    public String getTitle() {
        // The coordinator provides no title of its own.
        return null;
    }

    @Override
    protected Dialog createDialog(int dialogId, Bundle args) {
        // The crash dialog shows the send-log screen; other ids go to the base class.
        if (dialogId == DIALOG_SEND_LOG_AFTER_CRASH) {
            return ScreenHolderDialog.builder(getActivity()).screen(EMainScreenList.SEND_LOG).style(0).build();
        }
        return super.createDialog(dialogId, args);
    }

    // The tabs, each standing for its screen set (TabsLayout finds a tab by it).
    protected SimpleTab createDialerTab() {
        // Each tab is identified by its screen set; the presenter's badge lookup matches the same
        // values, such as CONTACTS.
        return new SimpleTab(EScreenSet.DIALER, getActivity().getString(R.string.tDialer), null);
    }

    protected SimpleTab createContactsTab() {
        return new SimpleTab(EScreenSet.CONTACTS, getActivity().getString(R.string.tContacts), null);
    }

    protected SimpleTab createHistoryTab() {
        return new SimpleTab(EScreenSet.HISTORY, getActivity().getString(R.string.tCallLog), null);
    }

    protected SimpleTab createChatTab() {
        return new SimpleTab(EScreenSet.CHAT, getActivity().getString(R.string.tChat), null);
    }

    protected SimpleTab createSettingsTab() {
        return new SimpleTab(EScreenSet.SETTINGS, getActivity().getString(R.string.tSettings), null);
    }
}

/*
 * Backs the voicemail screen by reading enabled SIP accounts, the visibility setting for the
 * messages section and the new-message count stream from the shared BriaGraph services. It also
 * places voicemail calls through the phone controller. Between onCreate and onDestroy it observes
 * account changes and turns each one into a VM_STATUS_UPDATED presenter event, so the screen can
 * rebuild its rows. Registration state callbacks are received but ignored. onCreate attaches both
 * observers and onDestroy detaches them, so a created presenter keeps getting account callbacks
 * until it is destroyed.
 */
package com.lanvino.voip.ui.call;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.mwi.Mwi;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import io.reactivex.Observable;

import java.util.List;

public class VoiceMailPresenter
        extends AbstractPresenter
        implements IAccountsChangeObserver, IAccountsStateObserver {

    public static final String MESSAGES_VISIBILITY_GUI_KEY = "VoiceMailMessages_GuiKey";

    /**
     * Each service getter looks the service up in BriaGraph on every call rather than holding a
     * field.
     */
    private GuiVisibilityStore getGuiVisibilityStore() {
        return BriaGraph.INSTANCE.getGuiVisibilityStore();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    private Mwi getMwi() {
        return BriaGraph.INSTANCE.getMwi();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getAccounts().attachChangeObserver(this);
        getAccounts().attachStateObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getAccounts().detachChangeObserver(this);
        getAccounts().detachStateObserver(this);
    }

    public boolean areMessagesHidden() {
        // Returns true only when the GUI key resolves to Hidden. Any other result, including null,
        // counts as visible.
        return getGuiVisibilityStore().getGuiVisibilities().get(
                EGuiElement.getValue(MESSAGES_VISIBILITY_GUI_KEY)) == EGuiVisibility.Hidden;
    }

    public List<Account> getAccountList() {
        // Only enabled SIP accounts are listed, so disabled or non-SIP accounts get no row on the
        // screen.
        return getAccounts().getAccounts(AccountsFilter.ENABLED_SIP);
    }

    public Account getAccount(String nickname) {
        return getAccounts().getAccountByNickname(nickname);
    }

    /**
     * Returns whatever the phone controller reports. The screen treats a non-null result as an
     * error message and shows it in a toast.
     */
    public String callVoiceMail(Account account) {
        return getPhoneCtrl().callVoiceMail(account);
    }

    enum VoiceMailPresenterEvents implements IPresenterEventTypeEnum {VM_STATUS_UPDATED}

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
        // Every account change fires the same event, whatever its details, and the screen answers
        // it with a full rebuild.
        firePresenterEvent(VoiceMailPresenterEvents.VM_STATUS_UPDATED);
    }

    @Override
    public void onStateChanged(Account account, ERegistrationState eRegistrationState) {
        // not used
    }

    @Override
    public void onChannelStateChanged(Account account,
                                      AbstractRegistrationManager.RegistrationChannelId registrationChannelId,
                                      IRegistrationChannelState iRegistrationChannelState) {
        // not used
    }

    /**
     * The screen ignores the emitted count and uses each emission only as a signal to redraw. The
     * per-account figures are read from the accounts themselves.
     */
    public Observable<Mwi.MessageCount> getBadgeObservableWithInitialValue() {
        return getMwi().getTotalCountOfNewMessagesObservableWithInitialValue();
    }
}

package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * Told when the registration state of an account, or of one of its channels, changes.
 */
public interface IAccountsStateObserver {
    void onStateChanged(Account account, ERegistrationState state);

    void onChannelStateChanged(Account account, AbstractRegistrationManager.RegistrationChannelId channel,
                               IRegistrationChannelState state);
}

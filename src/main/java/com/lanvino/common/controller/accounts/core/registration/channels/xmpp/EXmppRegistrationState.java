/*
 * Maps each XMPP channel state onto the overall registration state of the same name. The manager's
 * toState turns the SDK's connection statuses into these, with any unknown status becoming
 * RegistrationFailed; unlike the SIP channel there is no separate created or deleted state.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the XMPP channel (the SDK's connection states).
 */
public enum EXmppRegistrationState implements IRegistrationChannelState {
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    Unregistering(ERegistrationState.Unregistering),
    Unregistered(ERegistrationState.Unregistered),
    RegistrationFailed(ERegistrationState.RegistrationFailed);

    private final ERegistrationState mState;

    EXmppRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationState getState() {
        return mState;
    }
}

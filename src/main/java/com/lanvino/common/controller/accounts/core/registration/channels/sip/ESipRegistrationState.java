package com.lanvino.common.controller.accounts.core.registration.channels.sip;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the SIP channel. Created follows the creation of the SDK account and Deleted its
 * destruction; RegisteredOutboundOnly counts as registered.
 */
public enum ESipRegistrationState implements IRegistrationChannelState {
    Created(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegisteredOutboundOnly(ERegistrationState.Registered),
    Unregistering(ERegistrationState.Unregistering),
    Unregistered(ERegistrationState.Unregistered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    Deleted(ERegistrationState.Unregistered);

    private final ERegistrationState mState;

    ESipRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationState getState() {
        return mState;
    }
}

/*
 * Lists the registration states of the XMPP JSON proxy channel, each tied to a general
 * registration state; the channel has just Registered, so getState always returns
 * ERegistrationState.Registered.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * States of the XMPP JSON proxy channel.
 */
public enum EXmppProxyRegistrationState implements IRegistrationChannelState {
    Registered(ERegistrationState.Registered);

    private final ERegistrationState mState;

    EXmppProxyRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @Override
    public ERegistrationState getState() {
        return mState;
    }
}

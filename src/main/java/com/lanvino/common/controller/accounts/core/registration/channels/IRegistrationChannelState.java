package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

/**
 * State of one registration channel; each channel reports its own enum, and every one maps to an
 * overall registration state.
 */
public interface IRegistrationChannelState {
    ERegistrationState getState();
}

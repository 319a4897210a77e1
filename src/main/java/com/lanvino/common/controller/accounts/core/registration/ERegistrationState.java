package com.lanvino.common.controller.accounts.core.registration;

/**
 * Overall registration state of an account, as its main registration channel reports it.
 */
public enum ERegistrationState {
    Unregistered,
    Registering,
    Registered,
    Unregistering,
    RegistrationFailed,
}

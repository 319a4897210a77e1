package com.lanvino.common.controller.accounts.core.registration;

/**
 * Registration of an SMS API account: the account talks to its server over HTTP only when it
 * sends, so it has no channel and counts as registered from the moment it is registered.
 */
public class SmsApiRegistrationManager extends AbstractRegistrationManager {

    public SmsApiRegistrationManager(IListener listener) {
        super(listener);
    }

    @Override
    public void register() {
        setState(ERegistrationState.Registered);
    }

    @Override
    public void unregister() {
        setState(ERegistrationState.Unregistered);
    }

    @Override
    public void destroy() {
        setState(ERegistrationState.Unregistered);
    }
}

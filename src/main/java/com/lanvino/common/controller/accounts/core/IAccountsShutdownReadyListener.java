package com.lanvino.common.controller.accounts.core;

/**
 * Told once every account has unregistered after a shutdown was asked for.
 */
public interface IAccountsShutdownReadyListener {
    void onReadyToShutdown();
}

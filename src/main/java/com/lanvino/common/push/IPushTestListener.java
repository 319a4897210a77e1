package com.lanvino.common.push;

/**
 * Receives the outcome of an account's push test.
 */
public interface IPushTestListener {
    /**
     * @param error why the test failed; empty or null when it succeeded
     */
    void onPushTestStatus(boolean success, String error);
}

package com.lanvino.common.util;

/**
 * Hears how sending the log goes ({@link SendLog}).
 */
public interface ISendLogObserver {
    /** @param refId the server's reference for the sent log */
    void onSendLogSuccess(String refId);

    void onSendLogFailed();

    void onSendLogFailed(String message);

    void onSendLogCanceled();

    void onSendLogArchiveCreated();

    void onSendLogArchiveCreationFailed();
}

package com.lanvino.common.controller.billing

/**
 * A billing event that the user is told about in a dialog, with an optional message of its own.
 */
class BillingNotification(val notificationType: ENotificationType, val message: String?) {

    enum class ESeverity {
        Info,
        Warning,
        Error
    }

    enum class ENotificationType(val severity: ESeverity) {
        /** Google Play billing is not supported on this device or account. */
        GoogleBillingNotSupported(ESeverity.Error),

        /** The purchases made earlier could not be read back from Google Play. */
        GoogleCouldNotRestoreTransactions(ESeverity.Warning)
    }
}

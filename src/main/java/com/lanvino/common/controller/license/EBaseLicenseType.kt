package com.lanvino.common.controller.license

/**
 * The kind of licence that the application runs under.
 */
enum class EBaseLicenseType {
    /** A free build, without a licence. */
    eFree,

    /** A trial: it expires TrialDays after the build date. */
    eTrial,

    /** A verified licence. */
    eFull
}

package com.lanvino.common.controller.license.features

/**
 * The licensed features that the licence controller is asked about.
 */
enum class EFeature {
    /** Instant messaging and presence. */
    IMPS
}

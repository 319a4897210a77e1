/*
 * Holds the log tag shared by the wizard code in this package.
 */
@file:JvmName("WizardManagerKt")

package com.lanvino.common.uireusable.wizard

internal const val TAG = "WizardManager"

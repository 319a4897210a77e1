/*
 * Declares a private log tag constant for this file.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

private const val TAG = "GBDirectoryTabAdapter"

package com.lanvino.voip.ui.main.contacts

/**
 * File-level constant, visible only inside this file.
 */
private const val TAG = "XmppBuddyDisplayPresenter"

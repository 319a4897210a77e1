/*
 * Holds integer identifiers for call log dialogs and pickers as compile-time constants.
 */
package com.lanvino.voip.ui.main.calllog

object DialogId {
	const val CALL_REMINDER_DIALOG_ID = 3300
	const val DELETE_CALL_RECORD_CONFIRM_DIALOG_ID = 3302
	const val XMPP_BUDDY_DISPLAY_SCREEN_HOLDER_DIALOG_ID = 3306

	const val CONTACT_DISPLAY_SCREEN_HOLDER_DIALOG_ID = 3305
	const val CONTACT_EDIT_SCREEN_HOLDER_DIALOG_ID = 3307
	const val SIP_BUDDY_DISPLAY_SCREEN_HOLDER_DIALOG_ID = 3309
	/**
	 * This is an alias, not a new value: it equals 3309, so both names refer to the same dialog
	 * id.
	 */
	const val FRIEND_DISPLAY_SCREEN_HOLDER_DIALOG_ID = SIP_BUDDY_DISPLAY_SCREEN_HOLDER_DIALOG_ID

	const val PHONE_NUMBER_ACTION_PICKER_ID = 3308
}

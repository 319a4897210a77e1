/*
 * Successful add-buddy outcome that carries the added XmppBuddy to the caller.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

class AddBuddySuccess( val buddy: XmppBuddy): AddBuddyResult()

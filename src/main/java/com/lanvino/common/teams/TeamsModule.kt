package com.lanvino.common.teams

import android.content.Context
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.util.Utils

/**
 * The Microsoft Teams side of the buddy list: in the BriaTeams brand the XMPP roster is the Teams
 * one, so its buddies are Teams buddies; other brands have none.
 */
class TeamsModule(private val context: Context) {

    private val isTeamsBrand: Boolean by lazy { Utils.Brands.isBriaTeamsBrand(context) }

    fun isBuddyFromTeam(buddy: Buddy?): Boolean = isTeamsBrand && buddy is XmppBuddy
}

package com.lanvino.common.util.genband

import android.content.Context
import android.content.pm.PackageManager
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Validator

/**
 * Helpers for the Genband friends: their buddy keys (friend keys) and addresses.
 */
object FriendUtils {

    /**
     * Cellular call continuity (calls handed to the device's own phone) is on for the account and
     * the device has a phone.
     */
    @JvmStatic
    fun isCCCDEnabledForAccount(account: Account, context: Context): Boolean =
        account.getBool(EAccountSetting.GenbandAccCCCDEnable) &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    /**
     * The buddy key of the friend: its softphone address on the first account of its kind (XMPP
     * for XMPP friends, else SIP), the primary account when it is of that kind.
     */
    @JvmStatic
    fun getFriendKey(friend: FriendDataObject): String {
        val type = if (friend.type == FriendDataObject.ContactType.eXmpp) EAccountType.Xmpp else EAccountType.Sip
        val accounts = BriaGraph.accounts
        val account = accounts.primaryAccount?.takeIf { it.type == type } ?: accounts.getAccount { it.type == type }
        return BuddyKeyUtils.getNewBuddyKey(type, account?.getUserAtDomain() ?: BuddyKeyUtils.NO_ACCOUNT, friend.phones.find { it.subType == SOFTPHONE_SUB_TYPE }?.number ?: "")
    }

    /** The conversation type (ChatType id) for the friend key. */
    @JvmStatic
    fun getImTypeFromFriendKey(friendKey: String): Int =
        if (BuddyKeyUtils.getAccountTypeFromBuddyKey(friendKey) == EAccountType.Xmpp) ChatType.XMPP.typeId
        else ChatType.SIP.typeId

    /** The friend's address in the friend key; null when there is none. */
    @JvmStatic
    fun getImAdressFromFriendKey(friendKey: String?): String? =
        friendKey?.let { BuddyKeyUtils.getImAdressFromNewBuddyKey(it) }

    /** "user@domain" with the domain of the primary account; the user alone without one. */
    @JvmStatic
    fun makeFullUserNameAndDomain(user: String): String {
        val domain = BriaGraph.accounts.primaryAccount?.getStr(EAccountSetting.Domain)
        return if (domain.isNullOrEmpty()) user else "$user@${domain.substringBefore(':')}"
    }

    /** The address with an IP address as its domain replaced by the account's domain. */
    @JvmStatic
    fun replaceIpWithDomain(address: String, account: Account): String {
        val user = address.substringBefore('@')
        val host = address.substringAfter('@').substringBefore(':')
        return if (Validator.isValidIpAddress(host)) "$user@${account.getStr(EAccountSetting.Domain).substringBefore(':')}"
        else address
    }

    /** Phone sub type of a friend's softphone address. */
    private const val SOFTPHONE_SUB_TYPE = -999
}

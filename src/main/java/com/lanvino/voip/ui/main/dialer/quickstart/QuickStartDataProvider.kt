/*
 * Builds the quick start menu as a list of Items, each wrapping either a provisioned custom entry
 * or one of the built-in actions, together with the title to show. getItems reads the settings,
 * the primary account, the network state and the active call on every call and returns a new list
 * in a fixed order. refresh keeps that result in items for callers that want the last snapshot.
 * Built-in titles come from the injected getString lookup, custom titles from the entry's own
 * display text.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.voip.R
import com.lanvino.common.util.StarCodes

/**
 * Builds the quick start menu: the provisioned custom entries first, then the built-in actions
 * that the settings and the primary account turn on.
 */
class QuickStartDataProvider(
    private val getString: (Int) -> String,
    private val networkStateReceiver: NetworkStateReceiver,
    private val collaborationController: CollaborationController,
    private val settings: ISettingsReader<ESetting>,
    private val accounts: IAccounts,
    private val phoneCtrl: PhoneController
) {

    /**
     * Each constant carries the string resource id of its title, resolved when the item is added;
     * the menu order is set by getItems, not by the order here.
     */
    enum class EQuickStartItem(val titleResId: Int) {
        VoiceMail(R.string.tVoiceMail),
        PullCall(R.string.tPullCall),
        CallGrabber(R.string.tCallGrabberItem),
        PushToCell(R.string.tQuickStartPushToCell),
        PushToVoip(R.string.tQuickStartPushToVoip),
        MeetMe(R.string.tQuickStartMeetMe),
        CallBack(R.string.tQuickStartCallBack),
        PrefixCall(R.string.tPrefixCall),
        StarCodes(R.string.tQuickStartStarCodes),
        StartCollabConference(R.string.tQuickStartStartCollabConference),
        ScheduleCollabConference(R.string.tQuickStartScheduleCollabConference),
        CopyConferenceLinkToClipboard(R.string.tQuickStartCopyConferenceLink)
    }

    class Item(val coreItem: CoreItem, val title: String) {
        /**
         * A click handler tells the kinds apart by this type: a custom entry carries its
         * provisioned data, a built-in one its enum constant.
         */
        sealed class CoreItem {
            class CustomItem(val value: CustomQuickStartMenuItem) : CoreItem()
            class EnumItem(val value: EQuickStartItem) : CoreItem()
        }
    }

    /** The items of the last [refresh] ([getItems] builds them anew). */
    @get:JvmName("getRefreshedItems")
    var items: List<Item> = emptyList()
        private set

    fun refresh() {
        items = getItems()
    }

    fun getItems(): List<Item> {
        val list = mutableListOf<Item>()
        // A missing list adds nothing, and a custom entry without display text gets an empty
        // title.
        settings.getList(ESetting.CustomQuickStartMenuItems, CustomQuickStartMenuItem::class.java)
            ?.forEach { list.add(Item(Item.CoreItem.CustomItem(it), it.displayText ?: "")) }

        val account = accounts.primaryAccount
        // Voice mail, pull call, call grabber, push-to-cell and meet-me depend on the primary
        // account, so none of them appear while there is no primary account.
        if (account != null) {
            // Voice mail needs both conditions: the hide-button feature must be off and the
            // account must have a non-empty voice mail number.
            if (!settings.getBool(ESetting.FeatureHideVoiceMailButton)
                && !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {
                add(list, EQuickStartItem.VoiceMail)
            }
            if (account.getBool(EAccountSetting.PullCallEnabled)) add(list, EQuickStartItem.PullCall)
            if (account.getBool(EAccountSetting.GenbandAccEnableCallGrabber)) add(list, EQuickStartItem.CallGrabber)
            if (account.getBool(EAccountSetting.GenbandAccEnablePushToCell)) add(list, EQuickStartItem.PushToCell)
            if (account.getBool(EAccountSetting.GenbandAccEnableMeetMeConference)) add(list, EQuickStartItem.MeetMe)
        }
        // grabbing a call to VoIP needs a data connection
        if (settings.getBool(ESetting.GrabCallEnabled) && networkStateReceiver.activeNetworkEvent.hasNetwork) {
            add(list, EQuickStartItem.PushToVoip)
        }
        // Call back is offered only when a call back URL is set; an empty or null string hides it.
        if (!TextUtils.isEmpty(settings.getStr(ESetting.CallBackUrl))) add(list, EQuickStartItem.CallBack)
        if (settings.getBool(ESetting.FeatureCustomPrefixCalling) && settings.getBool(ESetting.CustomPrefixCallingEnabled)) {
            add(list, EQuickStartItem.PrefixCall)
        }
        // visible star codes; DTMF ones count only while a call is active
        val starCodes = settings.getList(ESetting.StarCodes, StarCodes::class.java)
        // For example, a list holding only a visible DTMF code shows the item during a call and
        // hides it otherwise, and a list of hidden codes never shows it.
        if (starCodes != null && starCodes.any { it.visible && (!it.isDtmf || phoneCtrl.activeCall != null) }) {
            add(list, EQuickStartItem.StarCodes)
        }
        // Both the collaboration feature and its enabled setting must be on, and then all three
        // conference actions are added together.
        if (settings.getBool(ESetting.FeatureCollaboration) && settings.getBool(ESetting.CollaborationEnabled)) {
            add(list, EQuickStartItem.StartCollabConference)
            add(list, EQuickStartItem.ScheduleCollabConference)
            add(list, EQuickStartItem.CopyConferenceLinkToClipboard)
        }
        return list
    }

    private fun add(list: MutableList<Item>, item: EQuickStartItem) {
        // The title is resolved at build time, so a list built earlier keeps the titles it was
        // built with until getItems runs again.
        list.add(Item(Item.CoreItem.EnumItem(item), getString(item.titleResId)))
    }
}

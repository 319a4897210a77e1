/*
 * Offers the call modes a Genband call may use and places the call with the chosen mode.
 * setConfiguration copies the callee names and call flags from a bundle. initCallModeList builds
 * the items from global settings and the first account's settings. call passes the stored values,
 * together with the chosen mode, to PhoneController. setConfiguration has to run before
 * initCallModeList, because the circuit-switched option depends on friendName.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.genband.ssd.GenbandCallMode
import com.lanvino.voip.R

class GenbandCallModePresenter : AbstractPresenter() {

    enum class CallModeType {
        VOIP, CS, SSD, CTC
    }
    
    class Item(val callModeType: CallModeType, val text: String)
    
    private var friendName: String? = null
    private var friendNickName: String? = null
    private var friendDisplayName: String? = null
    private var offerVideo: Boolean = false
    private var forGrab: Boolean = false
    private var prefixCall: Boolean = false
    
    var items: List<Item> = listOf()

	private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    /**
     * Both helpers read the first account in the list, so at least one account must exist.
     */
    internal fun getMobileDn(): String {
        return accounts.accounts[0].getStr(EAccountSetting.GenbandMobileDn)
    }
    
    internal fun getCurrentAccount(): Account {
        return (accounts.accounts[0] as Account)
    }

    /**
     * Initialize the Call Mode List
     */
    fun initCallModeList() {
        // Items keep this order: VoIP, circuit-switched, single stage dialing, click to call. Each
        // is added only when its settings are on, so the list can be empty.
        val callModeList = ArrayList<Item>()

        // VoIP call.
        if (settings.getBool(ESetting.AllowVoipCalls) &&
            getCurrentAccount().getBool(EAccountSetting.GenbandAccEnableCMVoIP)) {
            callModeList.add(
                Item(CallModeType.VOIP,
                    getString(R.string.tUseVoip)))
        }
        // CS has no point if not a digit.
        if (TextUtils.isDigitsOnly(friendName) &&
            getCurrentAccount().getBool(EAccountSetting.GenbandAccEnableCMCS)) {
            callModeList.add(
                Item(CallModeType.CS,
                    getString(R.string.tUseCircuitSwitch)))
        }
        // Single Stage Dialing.
        if (getCurrentAccount().getBool(EAccountSetting.GenbandAccEnableSingleStageDialing)) {
            callModeList.add(
                Item(CallModeType.SSD,
                    getString(R.string.tUseSingleStageDialing)))
        }
        // Click to Call.
        if (getCurrentAccount().getBool(EAccountSetting.GenbandAccEnableClickToCall)) {
            callModeList.add(
                Item(CallModeType.CTC,
                    getString(R.string.tUseClickToCall)))
        }
        
        items = callModeList
    }

    /**
     * Keys missing from the bundle give null for the names and false for the flags.
     */
    fun setConfiguration(bundle: Bundle) {
        friendName = bundle.getString("FRIEND_NAME")
        friendNickName = bundle.getString("FRIEND_NICK_NAME")
        friendDisplayName = bundle.getString("FRIEND_DISPLAY_NAME")
        offerVideo = bundle.getBoolean("OFFER_VIDEO")
		forGrab = bundle.getBoolean("FOR_GRAB")
        prefixCall = bundle.getBoolean("PREFIX_CALL")
    }

    fun call(callMode: GenbandCallMode) {
        // Uses the values from the last setConfiguration. Before that call, the names are null and
        // the flags false.
        phoneCtrl.call7Params(
            friendName, friendNickName, friendDisplayName, offerVideo, forGrab, prefixCall, callMode)
    }
}

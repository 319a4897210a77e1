/*
 * Call presenter that adds Genband account rules to the base call screen presenter, taking the
 * account from the primary account or from the current call.
 */
package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter

class GenbandCallPhonePresenter : CallPhoneScreenPresenter() {
  private fun getAccounts(): IAccounts {
    return BriaGraph.accounts
  }

  override fun isTransferDisabled(): Boolean {
    // Transfer is off if the base presenter disables it or if the account sets
    // GenbandAccDisableCallTransfer.
    return (super.isTransferDisabled()
        || getPrimaryAccount()!!.getBool(EAccountSetting.GenbandAccDisableCallTransfer))
  }

  fun getPrimaryAccount(): Account? {
    var account = getAccounts().getPrimaryAccount()
    // With no primary account, falls back to the account of mostImportantCall; stays null if there
    // is no call either.
    if (account == null) {
      val call = mostImportantCall
      if (call != null) {
        account = getAccounts().getAccount(call.accountId)
      }
    }
    return account
  }

  fun shouldHideAnswerButton(): Boolean {
    return FriendUtils.isCCCDEnabledForAccount(getPrimaryAccount()!!, context)
  }
}

package com.lanvino.voip.ui.main.settings.accountlist

import com.lanvino.common.controller.settings.branding.AccountTemplate

/**
 * The rows of the account type list: headers, information text and the templates to pick.
 */
sealed class AccountTemplateListItemData {
    class Header(val text: String) : AccountTemplateListItemData()
    class HeaderWithProgress(val text: String, val showProgressIndicator: Boolean) : AccountTemplateListItemData()
    class Info(val text: String) : AccountTemplateListItemData()
    class Template(val text: String, val iconUri: String, val template: AccountTemplate) : AccountTemplateListItemData()
}

/*
 * Builds the account template rows in place in items, a list the adapter also holds, and then
 * fires LIST_RELOADED so the screen redraws. Reloads happen on subscribe and on each filterBy.
 * Branded templates come first, followed by generic templates whose account type isOffered allows,
 * and both are narrowed by a case-insensitive search on the template name. resetFilter only clears
 * the text, so the rows change at the next reload.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * The account types a new account can be made from: the branded templates, then the generic ones
 * of the account types the application offers, filtered by the search text.
 */
class AccountTemplateListPresenter : AbstractPresenter() {

    sealed class Events : IPresenterEventTypeEnum {
        object ITSP_LOADING_FAILED : Events()
        object LIST_RELOADED : Events()
    }

    sealed class VerifySelectionResult {
        class Error(val text: String) : VerifySelectionResult()
        class Verified(val template: AccountTemplate) : VerifySelectionResult()
    }

    private val settings: Settings
        get() = BriaGraph.settings

    /** The rows shown; the adapter holds this same list. */
    val items: MutableList<AccountTemplateListItemData> = mutableListOf()

    private var filter = ""
    private var retryCount = 0

    override fun onSubscribe() {
        super.onSubscribe()
        reload()
    }

    fun filterBy(text: String) {
        filter = text
        reload()
    }

    fun resetFilter() {
        filter = ""
    }

    fun resetRetryCount() {
        retryCount = 0
    }

    fun verifySelection(item: AccountTemplateListItemData.Template): VerifySelectionResult =
        VerifySelectionResult.Verified(item.template)

    private fun reload() {
        val provider = settings.accountTemplatesProvider
        val templates = provider.getAccountTemplates(EAccTemplateType.Branded) +
                provider.getAccountTemplates(EAccTemplateType.Generic).filter { isOffered(it.accountType) }
        // Cleared and refilled rather than replaced, because the adapter shares this list object.
        items.clear()
        templates
            .filter { filter.isEmpty() || (it.name ?: "").contains(filter, ignoreCase = true) }
            .forEach { items.add(AccountTemplateListItemData.Template(it.name ?: "", iconUri(it), it)) }
        firePresenterEvent(Events.LIST_RELOADED)
    }

    /**
     * SIP is always offered, XMPP and SMS API only when their feature flags are on, and a template
     * with no type is never offered.
     */
    private fun isOffered(type: EAccountType?): Boolean = when (type) {
        EAccountType.Sip -> true
        EAccountType.Xmpp -> settings.getBool(ESetting.FeatureImps)
        EAccountType.SmsApi -> settings.getBool(ESetting.FeatureSMSApi)
        null -> false
    }

    private fun iconUri(template: AccountTemplate): String =
        if (template.accountType == EAccountType.Xmpp) "account_template_generic_xmpp" else "account_template_generic"
}

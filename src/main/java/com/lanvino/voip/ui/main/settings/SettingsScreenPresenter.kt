/*
 * Builds the ordered list of settings entries from feature flags and provisioned values, and
 * tracks which entry is selected. onSubscribe rebuilds the list each time a view subscribes, then
 * fires events that tell the view to refresh the list and its menu; getItems builds it lazily if
 * it is asked first. Built-in entries take their titles from string resources, while custom web
 * tabs and the extra item take theirs from settings. The remaining members expose the addresses
 * that entries open and handle logout.
 */
package com.lanvino.voip.ui.main.settings

import android.text.TextUtils
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

/**
 * The settings list: the built-in entries that the features turn on, and the provisioned custom
 * web tabs.
 */
class SettingsScreenPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED,
        INVALIDATE_MENU
    }

    /**
     * A zero title resource means the title does not come from here: when ExtraItem is listed, it
     * takes its title from a setting.
     */
    enum class ESettingsListItem(val titleResId: Int) {
        Accounts(R.string.tAccounts),
        Preferences(R.string.tSettingsPreferences),
        Advanced(R.string.tAdvancedSettings),
        CollabSettings(R.string.tCollabConferenceSettings),
        Premium(R.string.tPremiumFeatures),
        Broadworks(R.string.tBroadWorks),
        Security(R.string.tSecuritySettings),
        UpdateEmergencyAddress(R.string.tUpdateEmergencyAddress),
        Announcements(R.string.tAnnouncements),
        Help(R.string.tHelp),
        HelpDesk(R.string.tSettingsHelpDesk),
        About(R.string.tAbout),
        Developer(R.string.tDeveloperOptions),
        ExtraItem(0),
        Logout(R.string.tSettingsLogout),
        Share(0),
        Dnd(0),
        Fwd(0),
        Rmn(0),
        Blocked(0),
        E911(0)
    }

    /**
     * Keeps built-in entries apart from provisioned web tabs, so the adapter can highlight
     * built-in ones only.
     */
    sealed class InnerItem {
        class SettingsListItem(val value: ESettingsListItem) : InnerItem()
        class CustomWebTab(val value: com.lanvino.common.util.CustomWebTab) : InnerItem()
    }

    /**
     * Pairs an entry with a title that is already resolved, so the adapter shows it as is.
     */
    class Item(val innerItem: InnerItem, val title: String)

    /** What the list shows as selected (on tablets the open entry). */
    class AdapterState {
        /**
         * Null until an entry is chosen, and then no row is highlighted.
         */
        var selected: ESettingsListItem? = null
    }

    /**
     * One instance lasts as long as the presenter, so the selection survives the list rebuilds in
     * onSubscribe.
     */
    val adapterState = AdapterState()

    private val settings: Settings
        get() = BriaGraph.settings

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning

    /**
     * Empty until the first build; getItems treats an empty list as not yet built.
     */
    private var items: List<Item> = emptyList()

    val updateEmergencyAddressUrl: String
        get() = LocalString.getBrandedString(context, settings.getStr(ESetting.UpdateEmergencyAddressUrl))

    val ssmLink: String
        get() = settings.getStr(ESetting.SsmBaseServerUrl)

    /** The extra settings entry: a web page, shown when its address is set. */
    val extraItemUrl: String
        get() = LocalString.getBrandedString(context, settings.getStr(ESetting.SettingsExtraItemUrl))

    val extraItemName: String
        get() = settings.getStr(ESetting.SettingsExtraItemName)

    fun getItems(): List<Item> {
        // Every build adds Accounts, Preferences, Advanced, Security and About, so the result is
        // never empty and this branch builds at most once before onSubscribe rebuilds.
        if (items.isEmpty()) items = buildItems()
        return items
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Rebuilt on every subscribe, so flags changed while the view was away take effect.
        items = buildItems()
        firePresenterEvent(Events.ITEM_LIST_CHANGED)
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

    /**
     * Sets the stored selection directly; the adapter shows it on its next rebind.
     */
    fun selectHelp() {
        adapterState.selected = ESettingsListItem.Help
    }

    /** Logging out while a call is up needs a warning first. */
    fun showLogoutWarning(): Boolean = BriaGraph.phoneCtrl.getCallCount() > 0

    fun logout() {
        provisioning.logOut()
    }

    private fun buildItems(): List<Item> {
        val list = mutableListOf<Item>()
        // The order of these additions is the display order.
        add(list, ESettingsListItem.Accounts)
        add(list, ESettingsListItem.Preferences)
        add(list, ESettingsListItem.Advanced)
        // Collaboration settings need both the feature flag and its enabled switch.
        if (settings.getBool(ESetting.FeatureCollaboration) && settings.getBool(ESetting.CollaborationEnabled)) {
            add(list, ESettingsListItem.CollabSettings)
        }
        if (settings.getBool(ESetting.FeatureSubscriptionLicensing)) add(list, ESettingsListItem.Premium)
        if (settings.getBool(ESetting.FeatureBroadWorks)) add(list, ESettingsListItem.Broadworks)
        add(list, ESettingsListItem.Security)
        // Checks the raw setting, while updateEmergencyAddressUrl returns the branded form of it.
        if (!TextUtils.isEmpty(settings.getStr(ESetting.UpdateEmergencyAddressUrl))) {
            add(list, ESettingsListItem.UpdateEmergencyAddress)
        }
        if (settings.getBool(ESetting.SsmEnabled) && !TextUtils.isEmpty(ssmLink)) {
            add(list, ESettingsListItem.Announcements)
        }
        // Disabled tabs are dropped and the rest are sorted by index, and a missing title shows as
        // empty; a null list adds none. Tabs with indexes 2 and 1 are listed as 1, then 2, after
        // Announcements and before the extra item.
        settings.getList(ESetting.CustomWebTabs, com.lanvino.common.util.CustomWebTab::class.java)
            ?.filter { it.enabled }
            ?.sortedBy { it.index }
            ?.forEach { list.add(Item(InnerItem.CustomWebTab(it), it.title ?: "")) }
        if (!TextUtils.isEmpty(settings.getStr(ESetting.SettingsExtraItemUrl))) {
            list.add(Item(InnerItem.SettingsListItem(ESettingsListItem.ExtraItem), extraItemName))
        }
        // Help is listed when the resolved help address is non-empty.
        if (!TextUtils.isEmpty(Utils.getHelpUrl(context, settings))) add(list, ESettingsListItem.Help)
        if (BriaGraph.remoteDebugController.isAvailable) add(list, ESettingsListItem.HelpDesk)
        add(list, ESettingsListItem.About)
        if (ClientConfig.get().isDebugMode) add(list, ESettingsListItem.Developer)
        // Logout appears only when the provisioning feature is on.
        if (settings.getBool(ESetting.FeatureProvisioning)) add(list, ESettingsListItem.Logout)
        return list
    }

    /**
     * Wraps a built-in entry with the title resolved from its resource.
     */
    private fun add(list: MutableList<Item>, item: ESettingsListItem) {
        list.add(Item(InnerItem.SettingsListItem(item), getString(item.titleResId)))
    }
}

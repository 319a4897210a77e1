/*
 * Turns each gui_custom_view element under gui_custom_view_list into a CustomWebTab and stores the
 * tabs, in document order, as the CustomWebTabs setting. A tab's fields come from its descendant
 * data elements, matched by their name attribute. Missing entries leave title, icon and url null,
 * enabled false and index 0. If the list element is absent, the setting is not changed.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.util.Log
import org.w3c.dom.Element

class CustomWebTabsProcessor : IProvisioningXmlProcessor {

    override fun process(request: ProvisioningRequest) {
        val guiCustomViewListElement = request.responseDoc
                .getElementsByTagName("gui_custom_view_list")
                .item(0) as? Element

        if (guiCustomViewListElement == null) {
            Log.d(TAG, "Element gui_custom_view_list not found.")
            return
        }

        val tabs = guiCustomViewListElement
                .getElementsByTagName("gui_custom_view")
                .asIterable()
                .filterIsInstance<Element>()
                .map(::mapGuiCustomViewElementToObject)
        Log.d(TAG, "process() - found ${tabs.size} items")
        request.settings.set(ESetting.CustomWebTabs, tabs)
    }

    private fun mapGuiCustomViewElementToObject(e: Element): CustomWebTab {
        val dataNodes = e.getElementsByTagName("data")
                .asIterable()

        // Value of the <data> entry with the given name, or null if there is none
        val data = { name: String ->
            dataNodes.filterIsInstance<Element>()
                    .firstOrNull { it.getAttribute("name") == name }
                    ?.getAttribute("value")
        }

        // Only a value equal to "true", ignoring case, gives true; a missing entry or any other
        // text gives false.
        val dataBool = { name: String -> data(name)?.toBoolean() ?: false }

        return CustomWebTab().apply {

            title = data("title")
            icon = data("icon")
            url = data("url")
            enabled = dataBool("enabled")
            // A non-numeric index such as "abc" falls back to 0 instead of throwing.
            index = data("index")?.toIntOrNull() ?: 0
        }
    }

    companion object {
        private const val TAG = "CustomWebTabsProcessor"
    }
}

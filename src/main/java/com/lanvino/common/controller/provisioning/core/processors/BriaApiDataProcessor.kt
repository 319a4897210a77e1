/*
 * Reads the api_access_list section of a provisioning response into WebSocketApiUser entries and
 * stores them under ProvisionedWebSocketApiUserList. If the section is absent, it returns without
 * touching that setting, so an earlier value stays. Otherwise the new list replaces the stored
 * one, even when it is empty.
 */
package com.lanvino.common.controller.provisioning.core.processors

import android.text.TextUtils
import com.lanvino.common.briaapi.security.WebSocketApiUser
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element

class BriaApiDataProcessor : IProvisioningXmlProcessor {
    override fun process(request: ProvisioningRequest) {
        val apiAccessListElement = request.responseDoc.getElementsByTagName("api_access_list").item(0) as? Element
        if (apiAccessListElement == null) {
            Log.d(TAG, "Element api_access_list not found.")
            return
        }
        apiAccessListElement.getElementsByTagName("item")
            .asIterable()
            .map { it as Element }
            .mapNotNull {
                // Kotlin's toBoolean gives true only for "true" in any letter case, so a missing
                // or misspelled allowed attribute yields false rather than skipping the item.
                val allowedString = it.getAttribute("allowed")
                val allowed = allowedString?.toBoolean()
                if (allowed == null) {
                    Log.d(TAG, "Invalid allowed field value.")
                    return@mapNotNull null
                }
                // An item with an empty or missing name is logged and dropped, so it adds no user
                // to the list.
                val name = it.getAttribute("name")
                if (TextUtils.isEmpty(name)) {
                    Log.d(TAG, "Name field value empty")
                    return@mapNotNull null
                }
                WebSocketApiUser(name, allowed)
            }.toCollection(ArrayList())
            .let { request.settings.set(ESetting.ProvisionedWebSocketApiUserList, it) }
    }

    companion object {
        private const val TAG = "BriaApiDataProcessor"
    }

}

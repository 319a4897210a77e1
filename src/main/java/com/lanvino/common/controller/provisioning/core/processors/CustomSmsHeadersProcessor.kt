/*
 * Collects the header attribute of each item under custom_sms_headers and stores the non-empty
 * ones as the CustomSMSHeaders setting. If the section is missing, the setting is left as it was.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element

class CustomSmsHeadersProcessor : IProvisioningXmlProcessor {
    override fun process(request: ProvisioningRequest) {
        val customSMSHeaders = request.responseDoc.getElementsByTagName("custom_sms_headers").item(0) as? Element
        if (customSMSHeaders == null) {
            Log.d("CustomSmsHeadersProcessor", "Element custom_sms_headers not found.")
            return
        }
        // mapNotNull skips items with no header attribute and the filter drops empty ones, so an
        // item written as header="" adds nothing to the list.
        val customHeaderItems = customSMSHeaders.getElementsByTagName("item").asIterable()
                .filterIsInstance<Element>()
                .mapNotNull { item -> item.attributes?.getNamedItem("header")?.textContent }
                .filter { item -> item.isNotEmpty() }
        Log.d("CustomSmsHeadersProcessor", "Found ${customHeaderItems.size} items.")
        request.settings.set(ESetting.CustomSMSHeaders, customHeaderItems)
    }
}

/*
 * Reads the star_code_list section of a provisioning response and stores one StarCodes object per
 * star_code element, in document order. Unlike the PTT section, a missing list clears the stored
 * star codes to an empty list rather than keeping them.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import com.lanvino.common.util.StarCodes
import org.w3c.dom.Element

class StarCodesProcessor : IProvisioningXmlProcessor {

    override fun process(request: ProvisioningRequest) {
        val starCodesElement: Element = request.responseDoc.getElementsByTagName("star_code_list")
            .item(0) as? Element ?: run {
            Log.d(TAG, "Element star_code_list not found.")
            request.settings[ESetting.StarCodes] = listOf<StarCodes>()
            return
        }
        starCodesElement.getElementsByTagName("star_code")
            .asIterable()
            .filterIsInstance<Element>()
            .map(::mapItemToObject)
            .also {
                Log.d(TAG, "Found ${it.size} items.")
                request.settings[ESetting.StarCodes] = it
            }
    }

    /**
     * A missing name or value attribute sets description or code to null. The two flags are true
     * only for "1" or "true" in any letter case, so enabled="TRUE" gives visible true, while "0",
     * "yes" or a missing attribute gives false.
     */
    private fun mapItemToObject(item: Element) = StarCodes().also { obj ->
        item.attributes.getNamedItem("name")?.textContent.also { obj.description = it }
        item.attributes.getNamedItem("value")?.textContent.also { obj.code = it }
        item.attributes.getNamedItem("enabled")?.textContent.let {
            obj.visible = it != null && (it == "1" || it.equals("true", true))
        }
        item.attributes.getNamedItem("is_dtmf")?.textContent.let {
            obj.isDtmf = it != null && (it == "1" || it.equals("true", true))
        }
    }

    companion object {
        private const val TAG = "StarCodesProcessor"
    }
}

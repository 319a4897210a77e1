/*
 * Copies the push_to_talk section of a provisioning response into settings: the channel list, then
 * the unicast port, then the unicast IP ranges. Each later step sits inside an element found by
 * the step before it, and a missing element returns early. So a missing push_to_talk leaves every
 * PTT setting untouched. A missing unicast keeps the old port and ranges. A missing ip_ranges
 * keeps the old ranges, even after a new port has been written.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.util.Log
import org.w3c.dom.Element

class PttProcessor : IProvisioningXmlProcessor {

    override fun process(request: ProvisioningRequest) {
        // item(0) takes the first push_to_talk element anywhere in the document, in document
        // order.
        val pttElement: Element = request.responseDoc
            .getElementsByTagName("push_to_talk")
            .item(0) as? Element ?: run {
            Log.d(TAG, "Element push_to_talk not found.")
            return
        }
        val settings: ISettings<ESetting> = request.settings

        // The search covers every descendant of push_to_talk, not only its direct children.
        val channelsNode = pttElement.getElementsByTagName("ptt_channels").asIterable()
            .firstOrNull()
        if (channelsNode != null) {
            // Text "a, b ,c" is stored as ["a","b","c"]. Empty entries are kept, so "a,,b" gives
            // ["a","","b"], and whitespace-only text gives [""]. Fully empty text stores an empty
            // list instead.
            channelsNode.textContent
                ?.takeIf { it.isNotEmpty() }
                ?.let { channels: String ->
                    channels.split(",").map { it.trim() }
                        .also { Log.d(TAG, "Found ${it.size} channels.") }
                        .let { settings.set(ESetting.PttChannels, it) }
                }
                ?: run {
                    Log.e(TAG, "No content in ptt_channels.")
                    settings[ESetting.PttChannels] = listOf<String>()
                }
        } else {
            // Unlike empty content, which clears the channels, a missing element leaves the stored
            // channels unchanged.
            Log.e(TAG, "Element ptt_channels not found.")
        }

        val unicastElement: Element = pttElement.getElementsByTagName("unicast").asIterable()
            .firstOrNull() as? Element ?: run {
            Log.d(TAG, "Element unicast not found.")
            return
        }

        val portAttribute = unicastElement.attributes.getNamedItem("port")
        if (portAttribute != null) {
            // toIntOrNull rejects non-numeric text and values outside the Int range. In both cases
            // the old port is kept.
            portAttribute.nodeValue.toIntOrNull()?.let {
                settings.set(ESetting.PttUnicastPort, it)
            } ?: Log.e(TAG, "Could not parse ${portAttribute.nodeValue}.")
        } else {
            Log.e(TAG, "Attribute port not found.")
        }

        val ipRangesElements: Element = unicastElement.getElementsByTagName("ip_ranges").asIterable()
            .firstOrNull() as? Element ?: run {
            Log.e(TAG, "Element ip_ranges not found.")
            return
        }

        // A missing attribute becomes "", so it is handled the same as an empty one. If both are
        // blank, the range is dropped quietly. If only one is blank, it is logged and dropped.
        // Values are not checked as addresses. The resulting list replaces the stored ranges even
        // when it is empty.
        ipRangesElements.getElementsByTagName("range")
            .asIterable()
            .map { rangeNode ->
                val start =
                    rangeNode.attributes.getNamedItem("start")?.nodeValue
                        ?: "".also { Log.e(TAG, "Attribute start not found.") }

                val end =
                    rangeNode.attributes.getNamedItem("end")?.nodeValue
                        ?: "".also { Log.e(TAG, "Attribute end not found.") }

                when {
                    start.isEmpty() && end.isEmpty() -> null
                    start.isEmpty() || end.isEmpty() -> {
                        Log.e(TAG, "Unbalanced range: $start - $end")
                        null
                    }
                    else -> PttUnicastIpRange().also {
                        it.start = start
                        it.end = end
                    }
                }
            }.filterNotNull()
            .let { settings.set(ESetting.PttUnicastIpRanges, it) }
    }

    companion object {
        private const val TAG = "PttProcessor"
    }
}

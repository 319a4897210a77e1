/*
 * Copies the block_list section of a provisioning response into call blocking settings. A missing
 * section resets the stored block list to empty. Otherwise each block element may add a number and
 * may set the anonymous and no-name flags, and the collected list is written last.
 */
package com.lanvino.common.controller.provisioning.core.processors

import android.text.TextUtils
import com.lanvino.common.controller.phone.CallBlockingItem
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element

class CallBlockingDataProcessor : IProvisioningXmlProcessor {

    private val TAG = "CallBlockingDataProcessor"

    override fun process(request: ProvisioningRequest) {
        val blockListElement = request.responseDoc
                .getElementsByTagName("block_list")
                .item(0) as Element?

        if (blockListElement == null) {
            Log.d(TAG, "process() - CallBlocking data not found")

            request.settings
                    .set(ESetting.CallBlockingList, listOf<CallBlockingItem>())
            return
        }

        val blockList = ArrayList<CallBlockingItem>()
        blockListElement.getElementsByTagName("block")
                .asIterable()
                .map { it as Element }
                .forEach {
                    // All three attributes are optional on every block element; DOM getAttribute
                    // returns an empty string for a missing attribute, so an empty value counts as
                    // absent.
                    val value = it.getAttribute("value")
                    val anonymous = it.getAttribute("anonymous")
                    val noName = it.getAttribute("noName")

                    if (!TextUtils.isEmpty(value)) {
                        blockList.add(CallBlockingItem(value, true))
                    }
                    // The flags are written once per element, so when several blocks carry
                    // anonymous or noName, the last one in document order decides the stored
                    // value.
                    if (!TextUtils.isEmpty(anonymous)) {
                        request.settings.set(ESetting.CallBlockingUnknownEnabled, anonymous.toBoolean())
                    }
                    if (!TextUtils.isEmpty(noName)) {
                        request.settings.set(ESetting.CallBlockingNoName, noName.toBoolean())
                    }
                }
        request.settings.set(ESetting.CallBlockingList, blockList)
    }
}

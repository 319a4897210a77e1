/*
 * Filters the star codes stored in settings down to the list the dialer may offer, and decides
 * from that list whether star codes count as enabled. Both functions sit in the companion, so
 * callers need no presenter instance, and isStarCodesEnabled simply reuses getStarCodes.
 */
package com.lanvino.voip.ui.main.dialer.starcodes

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.StarCodes

class StarCodesPresenter : AbstractPresenter() {
    companion object {
        const val RESULT_SELECTED_STAR_CODE: String = "RESULT_SELECTED_STAR_CODE"
        const val RESULT_SELECTED_IS_DTMF: String = "RESULT_SELECTED_IS_DTMF"

        // Visible codes only; DTMF codes are offered only while a call is active
        fun getStarCodes(controller: PhoneController): List<StarCodes>? {
            val starCodes = BriaGraph.settings.getList(ESetting.StarCodes, StarCodes::class.java)
            // A missing setting yields null rather than an empty list, so callers must handle both
            // cases.
            return if(starCodes == null)
                null
            else {
                val list = mutableListOf<StarCodes>()
                for (starCode in starCodes) {
                    if(!starCode.visible)
                        continue
                    if(starCode.isDtmf) {
                        // The check runs per code at call time, so the same settings give a longer
                        // list while a call is active.
                        if (controller.activeCall != null) {
                            list.add(starCode)
                        }
                    } else {
                        list.add(starCode)
                    }
                }
                list
            }
        }

        @JvmStatic
        fun isStarCodesEnabled(controller: PhoneController): Boolean {
            // Since null == true is false, a missing setting and an empty filtered list both give
            // false; for example, a single visible DTMF code with no active call gives false.
            return getStarCodes(controller)?.isNotEmpty() == true
        }
    }
}

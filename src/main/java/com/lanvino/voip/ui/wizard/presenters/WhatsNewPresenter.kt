/*
 * Builds the pages of the what's-new wizard screen from three parallel resource arrays, derives a
 * contrast color for the navigation bar from the stored bar color, and marks the what's-new step
 * complete in the wizard manager. The page list is rebuilt from resources on every read of data,
 * so shouldShowSkipButton repeats that whole build.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo
import android.text.TextUtils

class WhatsNewPresenter : AbstractPresenter() {

    private val settings: ISettings<ESetting> get() = BriaGraph.settings

    private val wizardManager: WizardManager get() = BriaGraph.wizardManager

    val data: List<WhatsNewInfo>
        get() {
            val data = ArrayList<WhatsNewInfo>()
            val typedArray = resources.obtainTypedArray(R.array.whats_new_drawables)
            val titles = context.resources.getStringArray(R.array.whats_new_title_array)
            val descriptions = context.resources.getStringArray(R.array.whats_new_description_array)
            // Iterates over the description indices, so the titles array must have at least as
            // many entries or the lookup throws. Entries with empty descriptions are dropped:
            // three descriptions with an empty second one yield two pages, built from indices 0
            // and 2.
            for (i in descriptions.indices) {
                val description = descriptions[i]
                if (!TextUtils.isEmpty(description)) {
                    val desc = LocalString.getBrandedString(context, description)
                    val title = LocalString.getBrandedString(context, titles[i])
                    // A missing drawable entry gives 0 instead of throwing.
                    val drawableId = typedArray.getResourceId(i, 0)
                    data.add(WhatsNewInfo(drawableId, title, desc, false))
                }
            }
            // The TypedArray is recycled only if the loop finishes without throwing.
            typedArray.recycle()
            return data
        }

    val navBarContrastColor: Int
        get() = Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(ESetting.ColorNavBar)))

    fun storeWhatsNewSetting() {
        wizardManager.setWhatsNewComplete()
    }

    fun shouldShowSkipButton(): Boolean {
        // Skip is offered only with two or more pages; one page or none hides it.
        return data.size > SINGLE_PAGE
    }

    companion object {

        private const val SINGLE_PAGE = 1
    }
}

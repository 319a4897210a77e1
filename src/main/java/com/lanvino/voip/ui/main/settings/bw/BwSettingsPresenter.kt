package com.lanvino.voip.ui.main.settings.bw

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * Presenter of the BroadWorks settings pages.
 */
class BwSettingsPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** Data: the text to show. */
        SHOW_MESSAGE_LONG
    }

    private val settings: Settings
        get() = BriaGraph.settings

    /** The value of the element's global setting as text, or null when the element has none. */
    fun getStringValue(guiElement: IGuiElement?): String? =
        (guiElement?.setting as? ESetting)?.let { settings.getStr(it) }
}

package com.lanvino.voip.ui.main.settings.webview

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Presenter of the web page on which the user updates the emergency (E911) address.
 */
class UpdateEmergencyWebViewPresenter : AbstractPresenter() {

    /** The provisioned address of the emergency address web page. */
    val urlToLoad: String
        get() = BriaGraph.settings.getStr(ESetting.UpdateEmergencyAddressUrl)
}

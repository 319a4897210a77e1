package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/**
 * The subscription introduction pages of the first-run wizard; finishing them accepts the EULA.
 */
class SubscriptionIntroPresenter : AbstractPresenter() {

    /** The layouts of the intro pages, in order. */
    val pagesList: List<Int> = listOf(R.layout.subscription_intro_page)

    fun setEulaAccepted() {
        BriaGraph.settings.set(ESetting.EulaAccepted, true)
    }
}

/*
 * Supplies the quick response texts stored in settings for display.
 */
package com.lanvino.voip.ui.call.screens

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.AndroidUtils

class QuickResponsePresenter : AbstractPresenter() {
	private val settings: Settings
		get() = BriaGraph.settings

	/**
	 * Reads the list on each call and passes every entry through replaceStringResource with the
	 * presenter's context, keeping order and count.
	 */
	fun getResponses(): List<String> {
		val textResponses = settings.getList(ESetting.QuickResponses, String::class.java)
		return textResponses.map {
			AndroidUtils.replaceStringResource(context, it)
		}
	}
}

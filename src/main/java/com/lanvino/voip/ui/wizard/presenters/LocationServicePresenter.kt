/*
 * Supplies the title, description, button labels and logo for the location-services wizard screen
 * on top of AbstractPermissionPresenter, and stores the user's choice never to see that screen
 * again.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class LocationServicePresenter : AbstractPermissionPresenter() {

    /**
     * Resolved through BriaGraph on each access rather than cached, so it always uses whatever
     * settings instance the graph holds at call time.
     */
    private val settings: ISettings<ESetting> get() = BriaGraph.settings

    override fun getTitle(): String {
        return getString(R.string.tLocationServices)
    }

    override fun getDescription(): String {
        return LocalString.getExtStr(context, R.string.tLocationServicesDescription)
    }

    override fun getLabelLeft(): String {
        return getString(R.string.tSkip)
    }

    override fun getLabelRight(): String {
        return getString(R.string.tShow)
    }

    override fun getLogo(): Int {
        return R.drawable.ic_wizzard_location
    }

    fun storeNeverShowScreen(neverShowScreen: Boolean) {
        // Only a true choice is written; false leaves any earlier stored value untouched, so this
        // method can set the flag but never clear it.
        if (neverShowScreen) {
            settings.set(ESetting.LocationServiceNeverShow, true)
        }
    }
}

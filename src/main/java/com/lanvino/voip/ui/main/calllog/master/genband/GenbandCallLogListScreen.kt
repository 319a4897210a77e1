/*
 * Binds the shared call log list screen to GenbandMasterListPresenter with the same menu and
 * layout annotations, but adds no resume hook.
 */
package com.lanvino.voip.ui.main.calllog.master.genband

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.master.CallLogListScreen

@Menu(R.menu.call_log_list_menu)
@Layout(R.layout.call_log_master_screen)
class GenbandCallLogListScreen: CallLogListScreen<GenbandMasterListPresenter>() {

    override fun getPresenterClass(): Class<out GenbandMasterListPresenter> = GenbandMasterListPresenter::class.java
}

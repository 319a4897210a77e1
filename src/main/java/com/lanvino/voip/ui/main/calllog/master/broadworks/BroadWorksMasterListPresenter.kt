package com.lanvino.voip.ui.main.calllog.master.broadworks

import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.calllog.master.CallLogMasterPresenter

/**
 * The call log list of a BroadWorks user: the BroadWorks data (with the enterprise call log) is
 * loaded again each time the screen comes back.
 */
class BroadWorksMasterListPresenter : CallLogMasterPresenter() {

    fun onScreenResumed() {
        BriaGraph.broadWorksModule?.reloadAllBroadWorksData()
    }
}

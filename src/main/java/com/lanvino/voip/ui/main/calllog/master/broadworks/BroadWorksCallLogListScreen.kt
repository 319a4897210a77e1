/*
 * Binds the shared call log list screen to BroadWorksMasterListPresenter, using the
 * call_log_list_menu menu and the call_log_master_screen layout, and notifies that presenter each
 * time the screen resumes.
 */
package com.lanvino.voip.ui.main.calllog.master.broadworks

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.master.CallLogListScreen

@Menu(R.menu.call_log_list_menu)
@Layout(R.layout.call_log_master_screen)
class BroadWorksCallLogListScreen: CallLogListScreen<BroadWorksMasterListPresenter>() {

    override fun getPresenterClass(): Class<out BroadWorksMasterListPresenter>  = BroadWorksMasterListPresenter::class.java

    override fun onResume() {
        super.onResume()
        // Runs after super.onResume() so the base screen finishes its resume work before the
        // presenter reacts.
        presenter.onScreenResumed()
    }
}

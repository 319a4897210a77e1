/*
 * Shows the calls of one group chosen in the list, using CallLogMasterPresenter for its data. It
 * keeps only the group's unique identifier and looks the group up in the presenter's current rows
 * on each refresh. The identifier comes from the start or new-config bundle under KEY_GROUP_ID,
 * and the call type from FILTER_CALL_TYPE messages. The presenter's DATA_SET_CHANGED events
 * refresh the view, and the call-back button dials the group with an audio call.
 */
package com.lanvino.voip.ui.main.calllog.details

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter
import com.lanvino.voip.ui.main.calllog.CallLogFilter
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListAdapter
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.SipGroupItem
import com.lanvino.voip.ui.main.calllog.master.CallLogMasterPresenter

/**
 * The calls of the call log group chosen in the list (beside the list on a tablet): each call with
 * its type, date and duration, only the calls of the list's tab type (FILTER_CALL_TYPE), and a
 * button that calls the party back.
 */
@Layout(R.layout.call_log_details_screen)
class CallLogDetailsScreen : AbstractScreen<CallLogMasterPresenter>() {

    @InjectView(R.id.call_log_details_name)
    private lateinit var name: TextView

    @Clickable
    @InjectView(R.id.call_log_details_call_back)
    private lateinit var callBack: Button

    @InjectView(R.id.call_log_details_list)
    private lateinit var list: RecyclerView

    /**
     * Built with settings and accounts only; refresh fills it through setItems.
     */
    private val adapter = CallLogListAdapter(BriaGraph.settings, BriaGraph.accounts, null, null, null, null, null, null,
        null, null, null)
    /**
     * While null, group() finds no row, so refresh shows an empty name and list and hides the
     * call-back button.
     */
    private var groupId: String? = null
    /**
     * Only MISSED narrows the calls; every other type shows them all.
     */
    private var type = CallLogFilter.FilterType.ALL

    override fun getPresenterClass(): Class<CallLogMasterPresenter> = CallLogMasterPresenter::class.java

    override fun getTitle(): String = getString(R.string.tCallLog)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
    }

    override fun onStart(config: Bundle?) {
        super.onStart(config)
        // The elvis keeps the previous id when the bundle is null or lacks the key, so a restart
        // without config shows the same group again.
        groupId = config?.getString(CallLogMasterPresenter.KEY_GROUP_ID) ?: groupId
        // No refresh here; the view fills once the presenter fires DATA_SET_CHANGED.
        presenter.subscribe(this)
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        groupId = bundle?.getString(CallLogMasterPresenter.KEY_GROUP_ID) ?: groupId
        refresh()
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        (message.getSerializable("FILTER_CALL_TYPE") as? CallLogFilter.FilterType)?.let {
            // Messages without a FilterType under that key are ignored and leave the current type.
            type = it
            refresh()
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == CallLogAbstractPresenter.Events.DATA_SET_CHANGED) refresh()
    }

    override fun onClick(view: View) {
        super.onClick(view)
        // Nothing happens when the group is not among the presenter's rows; a non-null result from
        // call is shown as a short toast.
        group()?.call(SipGroupItem.CallAction.AudioCall, BriaGraph.phoneCtrl, BriaGraph.accounts, BriaGraph.settings,
            activity)?.let { toastShort(it) }
    }

    /**
     * Searches only the presenter's visible rows, so a group hidden by the list's tab or search is
     * not found. A row with this id that is not a SipGroupItem also gives null.
     */
    private fun group(): SipGroupItem? =
        presenter.list.firstOrNull { it.uniqueIdentifier == groupId } as? SipGroupItem

    private fun refresh() {
        val group = group()
        name.text = group?.getName(BriaGraph.settings, BriaGraph.accounts) ?: ""
        callBack.visibility = if (group == null) View.GONE else View.VISIBLE
        // Example: with type MISSED and a group of one MISSED call and two answered ones, one row
        // is shown; with ALL, all three are.
        adapter.setItems(group?.items.orEmpty()
            .filter { type != CallLogFilter.FilterType.MISSED || it.callType == CallType.MISSED })
        // The whole list is redrawn after every refresh, whatever changed.
        adapter.notifyDataSetChanged()
    }
}

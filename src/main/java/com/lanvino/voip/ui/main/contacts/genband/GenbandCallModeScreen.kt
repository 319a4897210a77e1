/*
 * Shows the call modes as a vertical RecyclerView list and turns a tap into presenter.call with
 * the matching GenbandCallMode. The presenter owns the items: onCreate restores its configuration,
 * asks it to build the list, and then hands presenter.items to the adapter. After each choice the
 * screen closes its dialog holder and sends a message to the dialer screen, which
 * GenbandDialerScreen.onNewMessage reads under the same bundle key.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.genband.ssd.GenbandCallMode
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.genband_call_mode_action)
class GenbandCallModeScreen : AbstractScreen<GenbandCallModePresenter>() {
  private lateinit var adapter: GenbandCallModeAdapter

  @InjectView(R.id.call_mode_action_list) private lateinit var recyclerView: RecyclerView

  private fun getBranding(): Branding {
    return BriaGraph.branding
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Only on recreation: the saved FRIEND_NAME goes back to the dialer, and the presenter reloads
    // its configuration before the list is built.
    if (savedInstanceState != null) {
      sendMessageToRefreshNumberToDial(
          savedInstanceState.getString("FRIEND_NAME"))
      presenter.setConfiguration(savedInstanceState)
    }
    // init list
    presenter.initCallModeList()
    // Built after initCallModeList so the adapter receives the filled item list; taps come back
    // through onItemClick.
    adapter = GenbandCallModeAdapter(presenter.items, ::onItemClick, getBranding())

    recyclerView.layoutManager = LinearLayoutManager(activity)
    recyclerView.adapter = adapter
  }

  override fun getPresenterClass(): Class<out GenbandCallModePresenter> {
    return GenbandCallModePresenter::class.java
  }

  private fun onItemClick(item: GenbandCallModePresenter.Item) {
    when (item.callModeType) {
      GenbandCallModePresenter.CallModeType.VOIP ->
          presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_VOIP)
      GenbandCallModePresenter.CallModeType.CS -> presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_CS)
      GenbandCallModePresenter.CallModeType.SSD -> {
        // SSD is the only mode that shows a wait toast before the call starts.
        toastLong(getString(R.string.tCallInProgressWait))
        presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_SSD)
      }
      GenbandCallModePresenter.CallModeType.CTC ->
          presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_C2DIAL)
    }
    // Runs for every tap, whatever mode was chosen.
    dismissScreenHolderDialog()
    sendMessageToRefreshNumberToDial("")
  }

  // Passes the number to show to the dialer screen
  private fun sendMessageToRefreshNumberToDial(uri: String?) {
    val bundle = Bundle()
    bundle.putString("", uri)
    sendMessage(bundle, EMainScreenList.DIALER)
  }

  override fun onPresenterEvent(event: PresenterEvent) {}

  override fun getTitle(): String? {
    return null
  }
}

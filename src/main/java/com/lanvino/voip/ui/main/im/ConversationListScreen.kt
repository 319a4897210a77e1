package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConversationListPresenter.ConversationTab
import com.lanvino.voip.ui.main.im.ConversationListPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The conversation list (the chat tab): the one-on-one conversations (People), the SMS threads
 * and the chat rooms, one tab each; a row opens its conversation.
 */
@Layout(R.layout.conversation_list_screen)
class ConversationListScreen : AbstractScreen<ConversationListPresenter>() {

    @InjectView(R.id.conversation_list_tabs)
    private lateinit var mTabs: TabLayout

    @InjectView(R.id.conversation_list_swipe_refresh)
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    @InjectView(R.id.conversation_list_recycler_view)
    private lateinit var mRecyclerView: RecyclerView

    @InjectView(R.id.conversation_list_empty_view)
    private lateinit var mEmptyView: TextView

    private lateinit var mAdapter: ConversationListAdapter

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mAdapter = ConversationListAdapter(presenter.adapterState,
            { presenter.listItemClicked(it) },
            { view, item -> showItemActions(view, item) })
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
        mSwipeRefreshLayout.setOnRefreshListener(SwipeRefreshListener(this))
        mTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                presenter.conversationTab = tab.tag as ConversationTab
                updateTitle()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        (bundle?.getSerializable(ConversationListPresenter.KEY_SHOW_SESSION_TYPE) as? ConversationTab)?.let {
            presenter.conversationTab = it
        }
        updateTabs()
        mStartStopDisposables.add(presenter.data
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showData(it) })
    }

    private fun showData(data: ConversationListAdapter.Data) {
        mAdapter.setData(data)
        mEmptyView.visibility = if (data.items.isEmpty()) View.VISIBLE else View.GONE
    }

    /** One tab for each kind of conversation that is on; the presenter's tab is selected. */
    private fun updateTabs() {
        mTabs.removeAllTabs()
        val tabs = mutableListOf<Pair<ConversationTab, String>>()
        if (presenter.isImTabVisible()) tabs.add(ConversationTab.People to getString(R.string.tConversationTabPeople))
        if (presenter.isSMSTabVisible()) tabs.add(ConversationTab.SMS to getString(R.string.tSMS))
        if (presenter.isChatRoomTabVisible()) tabs.add(ConversationTab.Rooms to getString(R.string.tConversationTabRooms))
        tabs.forEach { (tab, text) ->
            mTabs.addTab(mTabs.newTab().setText(text).setTag(tab), tab == presenter.conversationTab)
        }
        mTabs.visibility = if (presenter.isFilterBarVisible()) View.VISIBLE else View.GONE
        mSwipeRefreshLayout.isEnabled = presenter.isSwipeRefreshEnabled()
        updateTitle()
    }

    private fun showItemActions(anchor: View, item: ConversationListItemData) {
        val canDelete = if (item.chatRoom != null) presenter.shouldShowDeleteChatRoom(item) else true
        if (!canDelete) return
        val popup = PopupMenu(activity, anchor)
        popup.menu.add(0, R.string.tDelete, 0, R.string.tDelete)
        popup.setOnMenuItemClickListener {
            presenter.deleteSession(item)
            true
        }
        showPopupMenu(popup)
    }

    override fun getTitle(): String = presenter.getTitle()

    override fun handleExplicitUserNavigation() {
        super.handleExplicitUserNavigation()
        presenter.handleExplicitUserNavigation()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as Events) {
            Events.PRESENCE_UPDATE -> updateTitle()
            Events.TAB_UPDATE -> updateTabs()
            Events.SESSIONS_UPDATED, Events.REFRESH_ADAPTER -> mAdapter.notifyDataSetChanged()
            Events.SHOW_TOAST -> toastShort(event.data as String)
            Events.GO_TO_SESSION_DETAILS -> coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONVERSATION)
            Events.GO_TO_CHAT_ROOM_SCREEN -> {
                val bundle = Bundle(1)
                bundle.putLong("CHAT_ROOM", event.data as Long)
                coordinator.flow(bundle).goTo(EMainScreenList.CONVERSATION)
            }
            Events.OPEN_PRESENCE_CHANGE_SCR -> coordinator.flow().goTo(EMainScreenList.PRESENCE_CHANGE)
            else -> {}
        }
    }

    override fun getPresenterClass(): Class<out ConversationListPresenter> = ConversationListPresenter::class.java
}

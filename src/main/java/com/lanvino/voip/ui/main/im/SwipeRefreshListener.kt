/*
 * Handles pull-to-refresh on the conversation list by asking the presenter to refresh
 * conversations. The spinner is cleared after two seconds, whenever the refresh actually finishes.
 */
package com.lanvino.voip.ui.main.im

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanvino.common.util.Log

internal class SwipeRefreshListener(private val screen: ConversationListScreen) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        Log.d("ConversationListScreen", "onRefresh: ")
        // Hide the refresh indicator after a fixed delay
        screen.post(Runnable {
            screen.mSwipeRefreshLayout.isRefreshing = false
        }, 2000)
        screen.presenter.refreshConversations()
    }
}

/*
 * Shows the push-to-talk channel list as a framework screen whose presenter handles channel
 * opening, mute queries and event subscription. onCreate builds the list with callbacks into the
 * screen and presenter, then binds it to the inflated layout. onStart subscribes the presenter and
 * starts the list, and onStop unsubscribes the presenter. onCreate must run before onStart,
 * because the list is a lateinit property.
 */
package com.lanvino.voip.ui.main.pttonly

import android.os.Bundle

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListPtt

/**
 * The push-to-talk-only mode's channel list, shown first by PushToTalkCoordinatorScreen.
 */
@Layout(R.layout.ptt_channels)
class PttOnlyChannelsScreen : AbstractScreen<PttOnlyChannelsPresenter>() {

    private lateinit var contactListPtt: ContactListPtt

    override fun getPresenterClass(): Class<PttOnlyChannelsPresenter> = PttOnlyChannelsPresenter::class.java

    override fun getTitle(): String = getString(R.string.tPtt)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channel opens go through the presenter's openPttChannel, so they pass the permission
        // request.
        contactListPtt = ContactListPtt(BriaGraph::getString, activity, ::showPopupMenu, presenter::openPttChannel, ::toastLong,
                BriaGraph.permissionChecker, BriaGraph.pushToTalk, BriaGraph.pttService, BriaGraph.pttChannels, BriaGraph.pttMute)
        contactListPtt.onCreate(mLayout)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // The list's subscriptions end when the screen stops.
        contactListPtt.onStart(mStartStopDisposables)
    }

    override fun onStop(finishOnStop: Boolean) {
        super.onStop(finishOnStop)
        // Pairs with the subscribe in onStart, so each start and stop cycle subscribes and
        // unsubscribes once.
        presenter.unsubscribe()
    }

    /**
     * Presenter events need no handling on this screen, so they are ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
    }

    /**
     * Both mute queries forward to the presenter; the screen keeps no mute state of its own.
     */
    fun isMuteAllowed() = presenter.isMuteAllowed()

    fun isPttMuted() = presenter.isPttMuted()
}

/*
 * Hosts the push-to-talk channel list by delegating its views and subscriptions to ContactListPtt.
 * Choosing a channel goes through the presenter, which requests permissions before opening it.
 * Mute and audio-device menu actions open dialogs built in createDialog, each hosting another
 * screen, while unmute acts at once. getInvalidationTrigger emits a signal on each mute change.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.app.Dialog
import android.os.Bundle

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListPtt
import com.lanvino.voip.ui.main.misc.EMainScreenList

import io.reactivex.BackpressureStrategy

@Layout(R.layout.ptt_channels)
class PttTabScreen : AbstractScreen<PttTabPresenter>(), IWantToInvalidateMenuInContactRootScreen {
    private val pttMute: PttMute
        get() = BriaGraph.pttMute

    private lateinit var contactListPtt: ContactListPtt

    override fun getPresenterClass(): Class<PttTabPresenter> = PttTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tPtt)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channel selection is routed to presenter::openPttChannel, so permissions are requested
        // first.
        contactListPtt = ContactListPtt(BriaGraph::getString, activity, ::showPopupMenu, presenter::openPttChannel, ::toastLong,
                BriaGraph.permissionChecker, BriaGraph.pushToTalk, BriaGraph.pttService, BriaGraph.pttChannels, BriaGraph.pttMute)
        // Must follow construction, since it binds the list to this screen's layout.
        contactListPtt.onCreate(mLayout)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // Ties the list's subscriptions to the same start/stop disposables as the screen.
        contactListPtt.onStart(mStartStopDisposables)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
    }

    override fun onStop(finishOnStop: Boolean) {
        super.onStop(finishOnStop)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    // Ptt Specific UI
    fun onMuteMenuItemClicked() = showDialog(17)

    /**
     * Unmuting needs no dialog and calls PttMute directly.
     */
    fun onUnmuteMenuItemClicked() = pttMute.unmute()

    fun onAudioDeviceMenuItemClicked() = showDialog(18)

    /**
     * Both checks read PttMute's current values on each call.
     */
    fun isMuteAllowed() = pttMute.isAllowed

    fun isPttMuted() = pttMute.isMuted

    /**
     * Ids other than 17 and 18 fall through to the base implementation.
     */
    override fun createDialog(dialogId: Int, args: Bundle?): Dialog? {
        when (dialogId) {
            17 -> return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.PTT_MUTE_OPTIONS).style(8)
                    .bundle(args).build()
            18 -> return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.PTT_AUDIO_DEVICE_CHOICE).style(8)
                    .bundle(args).build()
        }
        return super.createDialog(dialogId, args)
    }

    /**
     * The mute value itself is discarded, and each change becomes a signal named after PttMute.
     * LATEST keeps only the newest signal when the consumer lags.
     */
    override fun getInvalidationTrigger() = pttMute.isMutedObservable.map { GenericSignal(PttMute::class.java.simpleName) }
            .toFlowable(BackpressureStrategy.LATEST)
}

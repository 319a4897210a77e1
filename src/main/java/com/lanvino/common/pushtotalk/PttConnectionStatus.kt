/*
 * Keeps the push-to-talk status icon in step with the service status. onCreate must hand over the
 * image before onStart subscribes. Each status item then sets the icon's visibility, image and
 * description on the main thread, until the given disposables are cleared.
 */
package com.lanvino.common.pushtotalk

import android.widget.ImageView
import com.lanvino.common.R
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The push-to-talk connection status icon: shown while push-to-talk is on, its image and
 * description following the service status.
 */
class PttConnectionStatus(
    private val getString: (Int) -> String,
    private val pushToTalk: PushToTalk,
    private val pttService: PttService
) {
    private lateinit var statusImage: ImageView

    fun onCreate(statusImage: ImageView) {
        this.statusImage = statusImage
    }

    fun onStart(startStopDisposables: CompositeDisposable) {
        pttService.serviceStatusFlowable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOnStart(startStopDisposables) {
                // Visibility is read from the setting at each status item, so a change of the
                // setting alone shows only with the next status.
                statusImage.setVisible(pushToTalk.isEnabled)
                statusImage.setImageResource(
                    when (it.status) {
                        // Connecting, Failed and Disabled all share the pending image.
                        PttService.Status.Connected -> R.drawable.ic_ptt_connected_not_talking
                        else -> R.drawable.ic_ptt_pending
                    })
                statusImage.contentDescription =
                    "${getString(R.string.tPttConnectionStatus)} ${getString(it.status.stringRes)}"
            }
    }
}

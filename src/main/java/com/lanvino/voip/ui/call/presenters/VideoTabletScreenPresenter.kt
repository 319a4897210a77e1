package com.lanvino.voip.ui.call.presenters

import android.graphics.PointF
import com.lanvino.voip.R

/**
 * The presenter of the tablet's video call screen. It keeps where the user dragged the local
 * preview, relative to the size of its container, so the preview comes back at the same place
 * when the screen is made again, whatever the container's new size.
 */
open class VideoTabletScreenPresenter : AbstractCallPresenter() {

    /** The preview's last position as fractions of the container's width and height; null: none saved. */
    private var mLastPreviewLocation: PointF? = null

    fun saveLastScreenPreviewLocation(containerWidth: Int, containerHeight: Int, x: Float, y: Float) {
        mLastPreviewLocation = PointF(x / containerWidth, y / containerHeight)
    }

    /** Puts the local preview back at its saved place, for a container of the given size. */
    fun restoreLocalPreviewLocation(containerWidth: Int, containerHeight: Int) {
        val location = mLastPreviewLocation ?: return
        val position = PointF(location.x * containerWidth, location.y * containerHeight)
        getViewProperties(R.id.video_screen_local_container)
            .setUsesAbsolutePosition(true)
            .setAbsolutePosition(position)
            .setNextAbsolutePosition(position)
        fireOnViewPropertiesUpdated(R.id.video_screen_local_container)
    }
}

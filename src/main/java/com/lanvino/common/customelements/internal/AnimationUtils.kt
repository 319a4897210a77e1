package com.lanvino.common.customelements.internal

import android.animation.Animator
import android.animation.TimeInterpolator
import android.view.View

/**
 * Short show and hide animations for rows that are added to or removed from a form.
 */
object AnimationUtils {

    private const val DURATION_MS = 250L

    /**
     * Makes the view visible, fading it in while it slides down into place. A null interpolator
     * keeps the default one.
     */
    @JvmStatic
    fun fadeInSlideIn(view: View, listener: Animator.AnimatorListener?, interpolator: TimeInterpolator?) {
        view.alpha = 0f
        view.translationY = -slideDistance(view)
        view.visibility = View.VISIBLE
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(DURATION_MS)
                .also { if (interpolator != null) it.interpolator = interpolator }
                .setListener(listener)
                .start()
    }

    /**
     * Fades the view out while it slides up; the listener decides what happens to it at the end.
     */
    @JvmStatic
    fun fadeOutSlideOut(view: View, listener: Animator.AnimatorListener?, interpolator: TimeInterpolator?) {
        view.animate()
                .alpha(0f)
                .translationY(-slideDistance(view))
                .setDuration(DURATION_MS)
                .also { if (interpolator != null) it.interpolator = interpolator }
                .setListener(listener)
                .start()
    }

    private fun slideDistance(view: View): Float = view.height / 2f
}

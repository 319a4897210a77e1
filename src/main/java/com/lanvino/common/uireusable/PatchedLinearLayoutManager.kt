package com.lanvino.common.uireusable

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.util.Log

/**
 * A LinearLayoutManager (vertical unless told otherwise) that survives RecyclerView's
 * "Inconsistency detected" crash, which a list whose data changes while it lays out can raise: no
 * predictive animations, and a failed layout pass is logged instead of thrown.
 */
class PatchedLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean)
    : LinearLayoutManager(context, orientation, reverseLayout) {

    constructor(context: Context) : this(context, RecyclerView.VERTICAL, false)

    override fun supportsPredictiveItemAnimations(): Boolean = false

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e(TAG, "onLayoutChildren", e)
        }
    }

    private companion object {
        const val TAG = "PatchedLinearLayoutManager"
    }
}

/*
 * Wraps the multi-state recycler layout. Views are injected by annotation from the given root and
 * recoloured, and construction throws unless the multi-state view, the recycler and the progress
 * bar were all found. The two-argument constructor also installs a missing-permission layout for
 * the error state and sets up the recycler with a linear layout manager, brand styling and a
 * hidden alphabet indexer. Callers then switch between the empty and content states through
 * setStateForNewData.
 */
package com.lanvino.voip.ui.main.dialer

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.AnnotationParser
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.kennyc.view.MultiStateView

class MultiStateViewHelper(view: View) {

    @InjectView(R.id.fast_scroller_recycler)
    var mFastScrollerRecyclerView: FastScrollerRecyclerView? = null

    @InjectView(R.id.template_multi_state_view)
    private var mMultiStateView: MultiStateView? = null

    @InjectView(R.id.template_multi_state_progress_bar)
    @ColorProgressBar(ESetting.ColorBrandTint)
    private var mProgressBar: ProgressBar? = null

    /**
     * Stays null unless the two-argument constructor ran and the error layout contained the
     * request button.
     */
    var permissionErrorButton: Button? = null
        private set

    private var mPermissionErrorTextView: TextView? = null

    val loadingView: ProgressBar
        get() = mProgressBar!!

    /**
     * Casts the empty-state view to TextView, so this throws if the layout's empty view is missing
     * or is another view type.
     */
    val noDataView: TextView
        get() = mMultiStateView!!.getView(MultiStateView.VIEW_STATE_EMPTY) as TextView

    val fastScrollerRecyclerView: FastScrollerRecyclerView
        get() = mFastScrollerRecyclerView!!

    val multiStateView: MultiStateView
        get() = mMultiStateView!!

    init {
        AnnotationParser.injectViews(this, view)
        AnnotationParser.recolorViews(this)
        // The permission text and button are not checked here, because they come from a separate
        // layout that is installed later.
        if (mMultiStateView == null || mFastScrollerRecyclerView == null || mProgressBar == null) {
            throw RuntimeException("If you are using this class, you have to use the template_multi_state_recycler_view layout. If you are using a different layout, you cannot use this class.")
        }
    }

    /**
     * Runs after init, so the three required views are already known to be non-null here.
     */
    constructor(view: View, context: Context) : this(view) {
        initRequestPermissionButton(context)
        initFastScrollerUI(context)
    }

    private fun initRequestPermissionButton(context: Context) {
        // Replaces the error state's view with the missing-permission layout before its children
        // are looked up.
        mMultiStateView!!.setViewForState(
                R.layout.missing_permission_error_state,
                MultiStateView.VIEW_STATE_ERROR
        )
        val errorLayout = mMultiStateView!!.getView(MultiStateView.VIEW_STATE_ERROR)
        // If no error view comes back, the permission text view and the button both stay null.
        if (errorLayout != null) {
            mPermissionErrorTextView = errorLayout
                    .findViewById(R.id.missing_permission_error_state_text_view)
            mPermissionErrorTextView?.setText(context.getString(R.string.tContactsListPermissionError))
            permissionErrorButton = errorLayout
                    .findViewById(R.id.missing_permission_error_state_request_button)
        }
    }

    /**
     * True shows the empty view and false shows the content. This method never selects the error
     * or loading states.
     */
    fun setStateForNewData(isEmpty: Boolean) {
        if (isEmpty) {
            multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
        } else {
            multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
        }
    }

    private fun initFastScrollerUI(context: Context) {
        mFastScrollerRecyclerView!!.layoutManager = LinearLayoutManager(context)
        setBriaTheme(mFastScrollerRecyclerView)
        mFastScrollerRecyclerView!!.setAlphabetIndexerVisibility(false)
    }

    companion object {

        /**
         * Styles the index bar and the preview box. The letters and the preview box use the brand
         * tint, the bar background is transparent, the preview text is white, and the bar is 20 dp
         * wide with no margin and no corner radius. A null argument throws on the first line.
         */
        fun setBriaTheme(fastScrollerRecyclerView: FastScrollerRecyclerView?) {
            val ctx = fastScrollerRecyclerView!!.context
            val indexBarColor = BriaGraph.branding.colorBrandTint.value
            val indexBarBackgroundColor = ctx.getColor(R.color.transparent)
            val previewTextColor = ctx.getColor(R.color.white)
            val previewBoxTextSize =
                    ctx.resources.getInteger(R.integer.alpha_indexer_box)

            fastScrollerRecyclerView.setIndexTextSize(ctx.resources.getInteger(R.integer.alpha_indexer_textSize))
            fastScrollerRecyclerView.setTypeface(Typeface.DEFAULT_BOLD)
            fastScrollerRecyclerView.setIndexBarColor(indexBarBackgroundColor)
            fastScrollerRecyclerView.setIndexBarCornerRadius(0)
            fastScrollerRecyclerView.setIndexbarMargin(0f)
            fastScrollerRecyclerView.setIndexbarWidth(AndroidUtils.convertDpsToPixels(ctx, 20))
            fastScrollerRecyclerView.setIndexBarTextColor(indexBarColor)
            fastScrollerRecyclerView.setPreviewTextSize(previewBoxTextSize)
            fastScrollerRecyclerView.setPreviewTextColor(previewTextColor)
            fastScrollerRecyclerView.setPreviewColor(indexBarColor)
        }
    }

}

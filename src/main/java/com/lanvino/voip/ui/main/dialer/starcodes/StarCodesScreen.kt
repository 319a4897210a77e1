/*
 * Builds a tappable list of the codes from StarCodesPresenter.getStarCodes inside the injected
 * linear layout, with one text row per code followed by a thin divider view. Tapping a row hands
 * the code and its DTMF flag to the previous screen through the coordinator and closes this one.
 * The list is built once in onCreate, so it reflects whether a call was active at that moment.
 */
package com.lanvino.voip.ui.main.dialer.starcodes

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.star_codes_layout)
class StarCodesScreen : AbstractScreen<StarCodesPresenter>() {

    @InjectView(R.id.star_codes_linear_layout)
    private lateinit var mLinearLayout: LinearLayout

    private val phoneController: PhoneController by lazy { com.lanvino.common.modules.BriaGraph.phoneCtrl }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity
        // A null result means the setting is absent, and the screen then stays empty.
        val starCodes = StarCodesPresenter.getStarCodes(phoneController)
        if (starCodes != null) {
            for (starCode in starCodes) {
                val item =
                    View.inflate(activity, R.layout.dialog_list_item, null) as TextView
                item.text = starCode.description
                item.setOnClickListener {
                    // Hand the chosen code back to the caller
                    val result = Bundle()
                    result.putString(StarCodesPresenter.RESULT_SELECTED_STAR_CODE, starCode.code)
                    result.putBoolean(StarCodesPresenter.RESULT_SELECTED_IS_DTMF, starCode.isDtmf)
                    // Each listener captures its own starCode, so every row returns its own code;
                    // flow(result).goBack() carries the bundle while navigating back.
                    this.coordinator.flow(result).goBack()
                }

                mLinearLayout.addView(item)

                // A divider follows every row, the last one included; it fills the layout's width
                // and takes its height from the divider_height dimension.
                val lineItem = View(activity)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.resources.getDimensionPixelSize(R.dimen.divider_height)
                )
                lineItem.setBackgroundColor(activity.getColor(R.color.primary_light))
                mLinearLayout.addView(lineItem, lp)
            }
        }
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(event: PresenterEvent) {

    }

    override fun getPresenterClass(): Class<out StarCodesPresenter> {
        return StarCodesPresenter::class.java
    }

}

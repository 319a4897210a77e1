package com.lanvino.voip.ui.shared.callstats

import android.os.Bundle
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList

/** The statistics of the calls in progress, from the call screen's menu or the advanced settings. */
@Layout(R.layout.call_stats_screen)
class CallStatsScreen : AbstractScreen<CallStatsPresenter>() {

    @InjectView(R.id.call_stats_text)
    private lateinit var mText: TextView

    override fun getPresenterClass(): Class<out CallStatsPresenter> = CallStatsPresenter::class.java

    override fun getTitle(): String = getString(R.string.tCallStatistics)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // in a call the text shows on the call's dark background, in the call's text colour
        if (descriptor is ECallScreenList) mText.setTextColor(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorCallText)))
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        mText.text = presenter.getStatistics()
    }
}

/*
 * Shows the what's-new pages in a pager filled from the presenter's data, with skip and next
 * buttons on a bar in the nav bar colour. Next advances one page and relabels itself Done on the
 * last page. Done or skip stores the setting through the presenter and asks the coordinator flow
 * for the next wizard page. The skip button appears only when the presenter allows it.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.misc.WhatsNewPagerAdapter
import com.lanvino.voip.ui.wizard.presenters.WhatsNewPresenter

/** The what's-new pages of the wizard: next pages through them, skip or done leaves them. */
@Layout(R.layout.whats_new_screen)
class WhatsNewScreen : AbstractWizardScreen<WhatsNewPresenter>() {

    @InjectView(R.id.whats_new_pager)
    private var mPager: ViewPager? = null

    @InjectView(R.id.whats_new_buttons)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    private var mButtons: View? = null

    @Clickable
    @InjectView(R.id.whats_new_skip)
    private var mSkip: Button? = null

    @Clickable
    @InjectView(R.id.whats_new_next)
    private var mNext: Button? = null

    override fun getPresenterClass(): Class<WhatsNewPresenter> = WhatsNewPresenter::class.java

    override fun getTitle(): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPager!!.adapter = WhatsNewPagerAdapter(activity, presenter.data)
        mSkip!!.visibility = if (presenter.shouldShowSkipButton()) View.VISIBLE else View.GONE
        mSkip!!.setTextColor(presenter.navBarContrastColor)
        mNext!!.setTextColor(presenter.navBarContrastColor)
        // Needed for the first page: with a single page the button reads Done from the start.
        showNextLabel()
    }

    /**
     * With three pages the last index is 2, so page 2 counts as last. The >= check also treats an
     * empty pager (count 0) as being on its last page.
     */
    private fun isLastPage() = mPager!!.currentItem >= mPager!!.adapter!!.count - 1

    private fun showNextLabel() = mNext!!.setText(if (isLastPage()) R.string.tDone else R.string.tNext)

    override fun onClick(v: View) {
        super.onClick(v)
        // isLastPage reads the pager's page at tap time, so a next tap leaves the pages when the
        // last page is showing, whatever the label says.
        if (v.id == R.id.whats_new_next && !isLastPage()) {
            mPager!!.currentItem = mPager!!.currentItem + 1
            showNextLabel()
        } else if (v.id == R.id.whats_new_next || v.id == R.id.whats_new_skip) {
            // Stored before navigating, so leaving by skip and leaving by done both record it.
            presenter.storeWhatsNewSetting()
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
}

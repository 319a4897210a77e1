/*
 * Intro pager for the subscription step, showing the presenter's list of static page layouts in
 * sequence. Each page is adjusted as it is created: one text gets branded text and another gets a
 * bold tail. Swiping is disabled, so the next button is the only way forward. On the last page,
 * that button marks the agreement accepted through the presenter and advances the wizard. The
 * current page index is saved in onSaveState and restored in onCreate.
 */
package com.lanvino.voip.ui.wizard.screens

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lanvino.common.customelements.internal.views.AxisViewPager
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.misc.StaticLayoutsPagerAdapter
import com.lanvino.voip.ui.wizard.presenters.SubscriptionIntroPresenter

@Layout(R.layout.subscription_intro_screen)
class SubscriptionIntroScreen : AbstractScreen<SubscriptionIntroPresenter>() {
    @InjectView(R.id.subscription_info_view_pager)
    private val mViewPager: AxisViewPager? = null
    private var mPagerAdapter: StaticLayoutsPagerAdapter? = null

    @Clickable
    @InjectView(R.id.subscription_next)
    private val mSubscriptionNext: TextView? = null

    public override fun getPresenterClass(): Class<out SubscriptionIntroPresenter> {
        return SubscriptionIntroPresenter::class.java
    }

    override fun getTitle(): String? {
        return ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPagerAdapter = object : StaticLayoutsPagerAdapter(activity, presenter.pagesList) {
            // Not every page layout holds both text views, so each lookup may return null, and
            // that view is then skipped.
            override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                val layout = super.instantiateItem(collection, position) as ViewGroup

                val Subscriptionintro11 = layout.findViewById<View>(R.id.subscription_intro_11) as TextView?
                val SubscriptionIntro12 = layout.findViewById<View>(R.id.subscription_intro_12) as TextView?

                if (Subscriptionintro11 != null) {
                    val brandedString: CharSequence = LocalString.getBrandedString(activity, Subscriptionintro11.getText().toString())
                    Subscriptionintro11.setText(brandedString)
                }

                if (SubscriptionIntro12 != null) {
                    val spannableStringBuilder: SpannableStringBuilder = SpannableStringBuilder(SubscriptionIntro12.getText().toString())
                    val bold: StyleSpan = StyleSpan(Typeface.BOLD)
                    // The bold span runs from the first "14" in the text to its end. For the text
                    // "abc 14 xyz", it covers "14 xyz".
                    val boldStart = spannableStringBuilder.toString().indexOf("14")
                    // Bold only when the marker text is present
                    if (boldStart >= 0) {
                        spannableStringBuilder.setSpan(bold, boldStart, spannableStringBuilder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                    SubscriptionIntro12.setText(spannableStringBuilder)
                }

                return layout
            }
        }

        mViewPager!!.setAdapter(mPagerAdapter)
        mViewPager.setCanSwipe(false)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SUBSCRIPTION_INDEX)) {
                // The page is restored after the adapter is set, so the pager already has pages to
                // select.
                mViewPager.setCurrentItem(savedInstanceState.getInt(SUBSCRIPTION_INDEX))
            }
        }
    }

    override fun onClick(v: View) {
        // Only the next button is handled here; every other click goes to the superclass.
        if (v.getId() == R.id.subscription_next) {
            // With three pages, a tap on index 2 gives 3, which equals the count, so the flow
            // finishes. On index 0 or 1 the pager just steps forward.
            val index: Int = mViewPager!!.getCurrentItem() + 1
            if (index == mPagerAdapter!!.getCount()) {
                presenter.setEulaAccepted()
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            } else mViewPager.setCurrentItem(index)
        } else super.onClick(v)
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onSaveState(bundle: Bundle) {
        bundle.putInt(SUBSCRIPTION_INDEX, mViewPager!!.getCurrentItem())
        super.onSaveState(bundle)
    }

    companion object {
        private const val SUBSCRIPTION_INDEX = "SUBSCRIPTION_INDEX"
    }
}

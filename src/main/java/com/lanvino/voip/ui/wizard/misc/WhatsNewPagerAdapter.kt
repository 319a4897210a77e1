/*
 * Supplies ViewPager pages, one per WhatsNewInfo entry, by inflating a content layout and filling
 * its title, description and logo from the entry at that position. Each page's root view is also
 * its key object, so isViewFromObject compares identity and destroyItem removes that same view.
 * Text colour is the contrast colour of the background resource.
 */
package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

class WhatsNewPagerAdapter(private val mContext: Context, private val mListDataProvider: List<WhatsNewInfo>) : PagerAdapter() {

    /**
     * These fields point only at the most recently instantiated page's views, since every
     * instantiateItem call overwrites them.
     */
    private lateinit var mTitle: TextView
    private lateinit var mDesc: TextView
    private lateinit var mLogo: ImageView

    override fun getCount(): Int = mListDataProvider.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mContext)
        val layout: ViewGroup = inflater.inflate(R.layout.whats_new_content, collection, false) as ViewGroup

        mTitle = layout.findViewById(R.id.whats_new_title)
        mDesc = layout.findViewById(R.id.whats_new_info)
        mLogo = layout.findViewById(R.id.whats_new_logo)
        mTitle.text = mListDataProvider[position].title

        // HTML entries get LinkMovementMethod so their links respond to taps, while plain entries
        // show the raw string.
        if (mListDataProvider[position].isHaveHyperLinkContent) {
            mDesc.movementMethod = LinkMovementMethod.getInstance()
            mDesc.text = Html.fromHtml(mListDataProvider[position].info)
        } else {
            mDesc.text = mListDataProvider[position].info
        }

        val logo = mListDataProvider[position].logo

        mLogo.setImageDrawable(AndroidUtils.getDrawable(mContext, logo))
        mLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE

        // The layout was inflated with attachToRoot false, so the adapter must attach it here
        // itself.
        collection.addView(layout)


        mTitle.setTextColor(invBackgroundColor())
        mDesc.setTextColor(invBackgroundColor())

        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    /**
     * Recomputed on every call, so each page computes it twice.
     */
    fun invBackgroundColor(): Int = Coloring.getContrastColor(mContext.getColor(R.color.whats_new_background))
}

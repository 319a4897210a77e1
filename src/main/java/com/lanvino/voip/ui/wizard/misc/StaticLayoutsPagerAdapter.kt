/*
 * Pager adapter whose pages are inflated from a list of layout ids, one page per id, so the page
 * count equals the list size; the class is open for subclasses.
 */
package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages made of fixed layouts, one layout resource per page.
 */
open class StaticLayoutsPagerAdapter(
    private val context: Context,
    private val layouts: List<Int>
) : PagerAdapter() {

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        // Inflated without attaching and then added by hand, so the returned object is the page
        // view itself and destroyItem can remove it.
        val layout = LayoutInflater.from(context).inflate(layouts[position], collection, false)
        collection.addView(layout)
        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int = layouts.size

    /**
     * The page view serves as its own key, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}

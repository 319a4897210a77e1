/*
 * Reports taps and long taps on menu items and views to the debug log and to
 * AnalyticsHelper.logUiInteraction. Each report carries a long-click flag, a screen name, whether
 * the system's first locale is English, and a label for the tapped element. The screen name comes
 * from an explicit argument or, when none is given, from the popup menu's class, the menu item id,
 * or a walk up the view hierarchy. Every public method runs its work inside catch_.
 */
package com.lanvino.common.metrics

import android.content.res.Resources
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.kotlin.catch_
import com.lanvino.common.util.Log

object UiInteractions {

    fun logClick(item: MenuItem){
        catch_ {
            // The numeric item id is used as the screen name because a bare MenuItem carries no
            // screen information.
            val name = item.itemId.toString()

            Log.inDebug(TAG, "Click on menu item '${item.title}' on '$name' screen.")
            AnalyticsHelper.logUiInteraction(false, name, getInProperLocale(), item.title.toString())
        }
    }

    fun logClick(popupMenu: PopupMenu, item: MenuItem){
        catch_ {
            var n: String? = popupMenu.javaClass.simpleName
            // An anonymous popup subclass has an empty simple name, so the item id is used in that
            // case.
            if (n.isNullOrEmpty()) {
                n = item.itemId.toString()
            }
            val name = n

            Log.inDebug(TAG, "Click on menu item '${item.title}' on '$name' screen.")
            AnalyticsHelper.logUiInteraction(false, name, getInProperLocale(), item.title.toString())
        }
    }

    fun logClick(view: View){
        logClick(null, view)
    }

    fun logClick(name: String?, view: View){
        catch_ {
            // A non-null name always wins; the hierarchy is searched only when the caller passes
            // null.
            val screen = name ?: findScreen(view)
            Log.inDebug(TAG, "Click on '${getTextId(view)}' on '$screen' screen.")

            AnalyticsHelper.logUiInteraction(false, screen, getInProperLocale(), getTextId(view))
        }
    }

    fun logLongClick(name: String?, view: View) {
        catch_ {
            val screen = name ?: findScreen(view)
            Log.inDebug(TAG, "Long click on '${getTextId(view)}' on '$screen' screen.")
            AnalyticsHelper.logUiInteraction(true, screen, getInProperLocale(), getTextId(view))
        }
    }

    /**
     * Climbs from the view's parent upward. A String tag on an ancestor below any RecyclerView is
     * returned first. The first RecyclerView reached ends the search with its adapter's class
     * name, or "" when it has no adapter. A parent that is not a View, such as the window root,
     * also ends the loop with "".
     */
    private fun findScreen(view: View) : String {
        var v: View? = view.parent as? View
        while (v != null){
            v = if (v is RecyclerView){
                return v.adapter?.javaClass?.simpleName ?: ""
            }else {
                // a String tag on an ancestor names the screen
                (v.tag as? String)?.let { return it }
                v.parent as? View
            }
        }
        return ""
    }

    /**
     * Text views report their visible text; other views report their numeric id, e.g. "-1" for a
     * view with no id.
     */
    private fun getTextId(view: View) : String {
        return when (view){
            is TextView -> view.text.toString()
            is Button -> view.text.toString()
            else -> view.id.toString()
        }
    }

    /**
     * Reads system-wide resources, not the app's configuration. Only the first locale counts:
     * en-GB gives true, a list starting with de-DE gives false, and an empty list gives false.
     */
    private fun getInProperLocale() : Boolean {
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        return if (locales.size() > 0) locales[0].language == "en" else false
    }

}

private const val TAG = "UiInteractions"

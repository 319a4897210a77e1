@file:JvmName("ViewFunctions")

package com.lanvino.common.ui

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import com.lanvino.common.modules.glide.GlideRequests

/*
 * The view helpers in the form of plain functions, as some callers write them:
 * setVisible(view, true) for view.setVisible(true), and so on.
 */

fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

fun onClick(view: View, handler: () -> Unit) = view.onClick(handler)

/** The menu item runs the handler when it is clicked (and the click goes no further). */
fun onClick(item: MenuItem, handler: () -> Unit) {
    item.setOnMenuItemClickListener {
        handler()
        true
    }
}

fun getGlideSafe(view: View): GlideRequests = view.getGlideSafe()

fun loadAvatar(view: ImageView, avatar: Avatar) = view.loadAvatar(avatar)

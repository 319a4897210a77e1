package com.lanvino.voip.ui.main.im

import android.view.View

/** A one-to-one chat's title: a tap opens the contact, as the menu's view-contact item does. */
class ContactTitleClickListener(private val onStart: ConvScreenOnStartLambda) : View.OnClickListener {
    override fun onClick(view: View) {
        onStart.screen.viewContact()
    }
}

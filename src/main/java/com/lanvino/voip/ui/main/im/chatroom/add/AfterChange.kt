package com.lanvino.voip.ui.main.im.chatroom.add

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/** Calls [f] with the view's text after every change of it. */
fun TextView.afterChange(f: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            f(s.toString())
        }
    })
}

/*
 * Swallows every long press by reporting it as handled.
 */
package com.lanvino.voip.ui.main.dialer

import android.view.View

internal object ConsumeLongClickListener : View.OnLongClickListener  {
    override fun onLongClick(v: View?): Boolean {
        return true
    }
}

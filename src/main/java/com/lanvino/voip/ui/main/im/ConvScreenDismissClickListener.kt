/*
 * Dialog click handler that dismisses the dialog whichever button was pressed.
 */
package com.lanvino.voip.ui.main.im

import android.content.DialogInterface

/*package*/ object ConvScreenDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

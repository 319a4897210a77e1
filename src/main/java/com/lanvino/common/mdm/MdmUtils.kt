package com.lanvino.common.mdm

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import com.lanvino.common.mdm.gd.GoodLibraryWrapper
import com.lanvino.common.util.Log

/**
 * Mobile device management (Good Dynamics) helpers.
 */
object MdmUtils {
    private const val TAG = "MdmUtils"

    /** Shows the brand logo in the Good Dynamics authorization screens. */
    fun applyGoodBranding(activity: Activity, logo: Drawable?) {
        GoodLibraryWrapper.applyBranding(activity, logo)
    }

    /** Whether the Good Dynamics data-leakage policy (no copying out of the app) is in force. */
    @JvmStatic
    fun isDataLeakagePolicyEnforced(): Boolean = GoodLibraryWrapper.isDataLeakagePolicyEnforced()

    /** Whether device management forbids copy and paste in the app: under the data-leakage policy. */
    fun isCopyPasteRestricted(context: Context): Boolean = isDataLeakagePolicyEnforced()

    /** Keeps text from being selected, copied or pasted in the field. */
    fun blockCopyPasteOnEditText(editText: EditText) {
        editText.isLongClickable = false
        editText.setTextIsSelectable(false)
        editText.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = false
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }
    }

    /** Wipes all the application's data, as the MDM server asked; the process ends with it. */
    fun wipeAllData(context: Context) {
        Log.w(TAG, "Wiping all application data")
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.clearApplicationUserData()
    }
}

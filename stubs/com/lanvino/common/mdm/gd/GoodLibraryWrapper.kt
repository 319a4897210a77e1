// Stand-in for the wrapper of the Good Dynamics SDK, which no package registry serves: only Good
// Dynamics builds (Utils.Build.isGoodDynamicsBuild) carry the SDK. It has no authorization screens
// to brand or start, and no data-leakage policy.
package com.lanvino.common.mdm.gd

import android.app.Activity
import android.graphics.drawable.Drawable
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper

object GoodLibraryWrapper {

    /** Starts the GD authorization fragment in [activity], which is its state listener. */
    fun startGdFragment(activity: IGoodStateListenerWrapper) {
        throw IllegalStateException("The Good Dynamics SDK is not in the stand-in")
    }

    /** Puts the logo in the GD authorization screens: there are none. */
    fun applyBranding(activity: Activity, logo: Drawable?) {
    }

    /** Whether the GD data-leakage policy is in force: no policy comes without the SDK. */
    fun isDataLeakagePolicyEnforced(): Boolean = false
}

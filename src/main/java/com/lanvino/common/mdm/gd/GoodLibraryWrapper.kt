package com.lanvino.common.mdm.gd

import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper

/**
 * Access to the Good Dynamics SDK. Only Good Dynamics builds (Utils.Build.isGoodDynamicsBuild)
 * carry the SDK; this build does not, so its calls cannot be made here.
 */
object GoodLibraryWrapper {

    /** Starts the GD authorization fragment in [activity], which is its state listener. */
    fun startGdFragment(activity: IGoodStateListenerWrapper) {
        throw IllegalStateException("The Good Dynamics SDK is not part of this build")
    }
}

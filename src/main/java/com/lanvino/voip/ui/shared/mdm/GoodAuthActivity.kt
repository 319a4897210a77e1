/*
 * A gate activity that runs before the splash activity. In builds flagged for the MDM library, it
 * starts the library's authorization fragment and waits for its state callbacks; other builds go
 * straight on. The first authorization runs the application's post-authorization step, then opens
 * the splash and finishes. A wipe callback erases the app's data, and the other callbacks only
 * log.
 */
package com.lanvino.voip.ui.shared.mdm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lanvino.common.BriaApplication
import com.lanvino.common.mdm.gd.GoodLibraryWrapper
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils

/**
 * Asks the Good Dynamics SDK to authorize the user (Good Dynamics builds only) and then goes on
 * to the splash activity; other builds go on at once.
 */
class GoodAuthActivity : Activity(), IGoodStateListenerWrapper {

    /**
     * Guards against a repeated authorization callback, so the application step and the splash
     * start happen once per activity instance.
     */
    private var mAuthorized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Utils.Build.isGoodDynamicsBuild(this)) {
            GoodLibraryWrapper.startGdFragment(this)
        } else {
            startSplash()
        }
    }

    private fun startSplash() {
        startActivity(Intent(this, ModuleClassFinder.getInstance().splashActivityClass))
        // Finishing removes this gate from the back stack, so Back from the splash does not return
        // to it.
        finish()
    }

    override fun onAuthorized() {
        Log.d(TAG, "GD: onAuthorized")
        if (mAuthorized) {
            return
        }
        mAuthorized = true
        BriaApplication.getInstance().afterGDIsAuthorized()
        startSplash()
    }

    override fun onLocked() {
        Log.d(TAG, "GD: onLocked")
    }

    override fun onWiped() {
        Log.d(TAG, "GD: onWiped")
        MdmUtils.wipeAllData(this)
    }

    override fun onUpdateConfig(config: Map<String, Any>) {
        Log.d(TAG, "GD: onUpdateConfig $config")
    }

    override fun onUpdatePolicy(policy: Map<String, Any>) {
        Log.d(TAG, "GD: onUpdatePolicy $policy")
    }

    override fun onUpdateServices() {
        Log.d(TAG, "GD: onUpdateServices")
    }

    override fun onUpdateEntitlements() {
        Log.d(TAG, "GD: onUpdateEntitlements")
    }

    private companion object {
        const val TAG = "GoodAuthActivity"
    }
}

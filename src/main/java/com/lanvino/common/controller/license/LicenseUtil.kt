package com.lanvino.common.controller.license

import android.content.Context
import com.lanvino.common.modules.BriaGraph

/**
 * Licence helpers.
 */
object LicenseUtil {

    /**
     * The application's licence kind: full once the licence controller has verified a licence,
     * a trial until then.
     */
    @JvmStatic
    fun getAppBaseLicenseType(context: Context): EBaseLicenseType =
        if (BriaGraph.licenseController.isLicensed) EBaseLicenseType.eFull else EBaseLicenseType.eTrial
}
